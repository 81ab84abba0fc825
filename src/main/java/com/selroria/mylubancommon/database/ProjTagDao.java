/*
 * Maps ProjTag rows in the PROJ_TAG table, keyed by a text id that the caller supplies rather than
 * by the row id. Binding and reading follow the column order of Properties, and ProjDocTag
 * resolves its tag through this DAO's load.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table PROJ_TAG of {@link ProjTag}, keyed by the tag id.
 */
public class ProjTagDao extends AbstractDao<ProjTag, String> {

    public static final String TABLENAME = "PROJ_TAG";

    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
    }

    public ProjTagDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ID is NOT NULL and the primary key, so an entity must have its id set before insert. A
        // second insert of the same id fails unless insertOrReplace is used.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"ID\" TEXT PRIMARY KEY NOT NULL ,\"NAME\" TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ProjTag e) {
        DbColumns.bind(stmt, e.getId(), e.getName());
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return DbColumns.str(cursor, offset);
    }

    @Override
    protected ProjTag readEntity(Cursor cursor, int offset) {
        ProjTag e = new ProjTag();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, ProjTag e, int offset) {
        e.setId(DbColumns.str(cursor, offset));
        e.setName(DbColumns.str(cursor, offset + 1));
    }

    @Override
    protected String updateKeyAfterInsert(ProjTag e, long rowId) {
        // The row id that SQLite returns is not the key here, so it is ignored and the entity's
        // own id is returned unchanged.
        return e.getId();
    }

    @Override
    protected String getKey(ProjTag e) {
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
