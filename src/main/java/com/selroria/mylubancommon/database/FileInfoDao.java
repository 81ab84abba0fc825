/*
 * Stores DocThumbnail objects, including their raw bytes, in the FILE_INFO table, keyed by a
 * String UUID rather than a numeric id. greenDAO's AbstractDao drives the hooks. DbColumns writes
 * the SQL and binds and reads each of the five columns by the same position used in Properties.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table FILE_INFO of {@link DocThumbnail}, keyed by the file UUID.
 */
public class FileInfoDao extends AbstractDao<DocThumbnail, String> {

    public static final String TABLENAME = "FILE_INFO";

    public static class Properties {
        public final static Property Uuid = new Property(0, String.class, "uuid", true, "UUID");
        public final static Property Md5 = new Property(1, String.class, "md5", false, "MD5");
        public final static Property Path = new Property(2, String.class, "path", false, "PATH");
        public final static Property Length = new Property(3, Long.class, "length", false, "LENGTH");
        public final static Property Data = new Property(4, byte[].class, "data", false, "DATA");
    }

    public FileInfoDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // UUID is TEXT PRIMARY KEY NOT NULL, so it is not the rowid, and an entity with a null
        // uuid fails the insert.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"UUID\" TEXT PRIMARY KEY NOT NULL ,\"MD5\" TEXT,"
                + "\"PATH\" TEXT,\"LENGTH\" INTEGER,\"DATA\" BLOB");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DocThumbnail e) {
        // data is a byte array and binds through bindBlob; length is a Long and binds through
        // bindLong.
        DbColumns.bind(stmt, e.getUuid(), e.getMd5(), e.getPath(), e.getLength(), e.getData());
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is the UUID column read as a String, or null when it is NULL.
        return DbColumns.str(cursor, offset);
    }

    @Override
    protected DocThumbnail readEntity(Cursor cursor, int offset) {
        DocThumbnail e = new DocThumbnail();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, DocThumbnail e, int offset) {
        e.setUuid(DbColumns.str(cursor, offset));
        e.setMd5(DbColumns.str(cursor, offset + 1));
        e.setPath(DbColumns.str(cursor, offset + 2));
        e.setLength(DbColumns.lng(cursor, offset + 3));
        e.setData(DbColumns.blob(cursor, offset + 4));
    }

    @Override
    protected String updateKeyAfterInsert(DocThumbnail e, long rowId) {
        // The rowid SQLite reports is not the key here, so it is ignored and the uuid already on
        // the entity is returned.
        return e.getUuid();
    }

    @Override
    protected String getKey(DocThumbnail e) {
        return e == null ? null : e.getUuid();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
