/*
 * Maps Company objects to the COMPANY table through greenDAO's AbstractDao hooks, leaving SQL
 * text, parameter binding and null-aware reads to DbColumns. The column order in createTable, the
 * Property ordinals, the bind arguments and the readEntity offsets must all agree, since each is
 * positional.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table COMPANY of {@link Company}.
 */
public class CompanyDao extends AbstractDao<Company, Long> {

    public static final String TABLENAME = "COMPANY";

    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag ties id to the first column, _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
    }

    public CompanyDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"NAME\" TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Company e) {
        // Id binds to parameter 1 and name to 2; a null id leaves _id NULL so SQLite picks the
        // rowid itself.
        DbColumns.bind(stmt, e.getId(), e.getName());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected Company readEntity(Cursor cursor, int offset) {
        Company e = new Company();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, Company e, int offset) {
        e.setId(DbColumns.lng(cursor, offset));
        e.setName(DbColumns.str(cursor, offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(Company e, long rowId) {
        // _id is INTEGER PRIMARY KEY, so it is the rowid: a row inserted as rowid 7 leaves the
        // entity with id 7.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Company e) {
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
