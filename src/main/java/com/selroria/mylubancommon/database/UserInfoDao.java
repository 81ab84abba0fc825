/*
 * Maps UserAccount to the USER_INFO table for greenDAO. The table name differs from the entity
 * class, so rows of USER_INFO come back as UserAccount objects. bindValues and readEntity handle
 * six columns in the order of Properties, and the SQLite row id becomes the entity's id after
 * insert.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table USER_INFO of {@link UserAccount}.
 */
public class UserInfoDao extends AbstractDao<UserAccount, Long> {

    public static final String TABLENAME = "USER_INFO";

    /**
     * Ordinal n is column n, and createTable, bindValues and readEntity with offset + n must keep
     * this order.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserName = new Property(1, String.class, "userName", false, "USER_NAME");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property ServerAddr = new Property(3, String.class, "serverAddr", false, "SERVER_ADDR");
        public final static Property RealName = new Property(4, String.class, "realName", false, "REAL_NAME");
        public final static Property UserIconFileID = new Property(5, String.class, "userIconFileID", false, "USER_ICON_FILE_ID");
    }

    public UserInfoDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // "_id" INTEGER PRIMARY KEY makes the key the row id. No other column is unique here, so
        // the same user name and server can be stored in more than one row.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"USER_NAME\" TEXT,"
                + "\"PASSWORD\" TEXT,\"SERVER_ADDR\" TEXT,\"REAL_NAME\" TEXT,\"USER_ICON_FILE_ID\" TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserAccount e) {
        // Values are bound in column order, starting with the id.
        DbColumns.bind(stmt, e.getId(), e.getUserName(), e.getPassword(), e.getServerAddr(), e.getRealName(),
                e.getUserIconFileID());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected UserAccount readEntity(Cursor cursor, int offset) {
        UserAccount e = new UserAccount();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, UserAccount e, int offset) {
        // offset is the first of this entity's columns in the cursor; with offset 0, for example,
        // SERVER_ADDR is read from column 3.
        e.setId(DbColumns.lng(cursor, offset));
        e.setUserName(DbColumns.str(cursor, offset + 1));
        e.setPassword(DbColumns.str(cursor, offset + 2));
        e.setServerAddr(DbColumns.str(cursor, offset + 3));
        e.setRealName(DbColumns.str(cursor, offset + 4));
        e.setUserIconFileID(DbColumns.str(cursor, offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(UserAccount e, long rowId) {
        // The new row id is the key. Storing it back lets a later update or delete of this entity
        // target its row.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(UserAccount e) {
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
