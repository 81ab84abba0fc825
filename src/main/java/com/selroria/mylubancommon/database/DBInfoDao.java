/*
 * Stores DBInfo key/value pairs in the DBINFO table through greenDAO's AbstractDao hooks, with
 * DbColumns writing the SQL and doing null-aware binding and reading. The three columns sit in the
 * same order in createTable, Properties, bindValues and readEntity, which keeps ordinals,
 * parameters and cursor offsets in step.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table DBINFO of {@link DBInfo}.
 */
public class DBInfoDao extends AbstractDao<DBInfo, Long> {

    public static final String TABLENAME = "DBINFO";

    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property key = new Property(1, String.class, "key", false, "KEY");
        public final static Property value = new Property(2, String.class, "value", false, "VALUE");
    }

    public DBInfoDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // KEY has no UNIQUE constraint, so the same key can be stored in several rows unless
        // callers prevent it.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"KEY\" TEXT,\"VALUE\" TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DBInfo e) {
        // A null key or value binds as NULL; an empty string is stored as an empty string.
        DbColumns.bind(stmt, e.getId(), e.getKey(), e.getValue());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected DBInfo readEntity(Cursor cursor, int offset) {
        DBInfo e = new DBInfo();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, DBInfo e, int offset) {
        e.setId(DbColumns.lng(cursor, offset));
        e.setKey(DbColumns.str(cursor, offset + 1));
        e.setValue(DbColumns.str(cursor, offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(DBInfo e, long rowId) {
        // The rowid of the new row becomes the entity's id, since _id is INTEGER PRIMARY KEY.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(DBInfo e) {
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
