/*
 * Persists DocUploadRecord objects in the DOC_UPLOAD_RECORD table through greenDAO's AbstractDao
 * hooks, leaving SQL text, binding and null-aware reads to DbColumns. Each of the sixteen columns
 * has one position, shared by its Property ordinal, its place in the createTable text, its
 * argument in bindValues and its offset in readEntity. These four lists must change together, or
 * values land in the wrong columns. greenDAO calls bindValues on writes and readEntity and readKey
 * on query results.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table DOC_UPLOAD_RECORD of {@link DocUploadRecord}.
 */
public class DocUploadRecordDao extends AbstractDao<DocUploadRecord, Long> {

    public static final String TABLENAME = "DOC_UPLOAD_RECORD";

    public static class Properties {
        /**
         * Ordinals run 0 to 15 without gaps and give each column's index relative to offset in
         * readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RawFileName = new Property(1, String.class, "rawFileName", false, "RAW_FILE_NAME");
        public final static Property RawFilePath = new Property(2, String.class, "rawFilePath", false, "RAW_FILE_PATH");
        /**
         * Checksums and UUIDs are kept as TEXT exactly as the entity holds them; nothing here
         * computes or checks them.
         */
        public final static Property RawFileMD5 = new Property(3, String.class, "rawFileMD5", false, "RAW_FILE_MD5");
        public final static Property RawFileUUID = new Property(4, String.class, "rawFileUUID", false, "RAW_FILE_UUID");
        public final static Property RawFileType = new Property(5, Integer.class, "rawFileType", false, "RAW_FILE_TYPE");
        public final static Property ThumbFilePath = new Property(6, String.class, "thumbFilePath", false, "THUMB_FILE_PATH");
        public final static Property ThumbFileUUID = new Property(7, String.class, "thumbFileUUID", false, "THUMB_FILE_UUID");
        public final static Property ThumbFileMD5 = new Property(8, String.class, "thumbFileMD5", false, "THUMB_FILE_MD5");
        /**
         * Status is a raw integer code; its values carry no meaning in this DAO.
         */
        public final static Property UploadStatus = new Property(9, Integer.class, "uploadStatus", false, "UPLOAD_STATUS");
        public final static Property EnterpriseId = new Property(10, Integer.class, "enterpriseId", false, "ENTERPRISE_ID");
        public final static Property DocData = new Property(11, String.class, "docData", false, "DOC_DATA");
        public final static Property DocDataType = new Property(12, Integer.class, "docDataType", false, "DOC_DATA_TYPE");
        public final static Property DocDataId = new Property(13, String.class, "docDataId", false, "DOC_DATA_ID");
        /**
         * Both times are Strings stored as TEXT, so the DAO does no date parsing and ordering by
         * them is text ordering.
         */
        public final static Property UpdateTime = new Property(14, String.class, "updateTime", false, "UPDATE_TIME");
        public final static Property CompleteTime = new Property(15, String.class, "completeTime", false, "COMPLETE_TIME");
    }

    public DocUploadRecordDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Only _id is constrained; every other column accepts NULL, matching the boxed entity
        // fields.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"RAW_FILE_NAME\" TEXT,\"RAW_FILE_PATH\" TEXT,"
                + "\"RAW_FILE_MD5\" TEXT,\"RAW_FILE_UUID\" TEXT,\"RAW_FILE_TYPE\" INTEGER,\"THUMB_FILE_PATH\" TEXT,"
                + "\"THUMB_FILE_UUID\" TEXT,\"THUMB_FILE_MD5\" TEXT,\"UPLOAD_STATUS\" INTEGER,\"ENTERPRISE_ID\" INTEGER,"
                + "\"DOC_DATA\" TEXT,\"DOC_DATA_TYPE\" INTEGER,\"DOC_DATA_ID\" TEXT,\"UPDATE_TIME\" TEXT,\"COMPLETE_TIME\" TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DocUploadRecord e) {
        // Sixteen values in column order bind to parameters 1 to 16. Integer fields go through
        // bindLong and Strings through bindString, and nulls stay NULL.
        DbColumns.bind(stmt, e.getId(), e.getRawFileName(), e.getRawFilePath(), e.getRawFileMD5(), e.getRawFileUUID(),
                e.getRawFileType(), e.getThumbFilePath(), e.getThumbFileUUID(), e.getThumbFileMD5(), e.getUploadStatus(),
                e.getEnterpriseId(), e.getDocData(), e.getDocDataType(), e.getDocDataId(), e.getUpdateTime(),
                e.getCompleteTime());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected DocUploadRecord readEntity(Cursor cursor, int offset) {
        DocUploadRecord e = new DocUploadRecord();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, DocUploadRecord e, int offset) {
        // With offset 0, rawFileName is read from index 1, uploadStatus from 9 and completeTime
        // from 15.
        e.setId(DbColumns.lng(cursor, offset));
        e.setRawFileName(DbColumns.str(cursor, offset + 1));
        e.setRawFilePath(DbColumns.str(cursor, offset + 2));
        e.setRawFileMD5(DbColumns.str(cursor, offset + 3));
        e.setRawFileUUID(DbColumns.str(cursor, offset + 4));
        e.setRawFileType(DbColumns.integer(cursor, offset + 5));
        e.setThumbFilePath(DbColumns.str(cursor, offset + 6));
        e.setThumbFileUUID(DbColumns.str(cursor, offset + 7));
        e.setThumbFileMD5(DbColumns.str(cursor, offset + 8));
        // A NULL status arrives as null rather than 0, so callers must handle the missing case.
        e.setUploadStatus(DbColumns.integer(cursor, offset + 9));
        e.setEnterpriseId(DbColumns.integer(cursor, offset + 10));
        e.setDocData(DbColumns.str(cursor, offset + 11));
        e.setDocDataType(DbColumns.integer(cursor, offset + 12));
        e.setDocDataId(DbColumns.str(cursor, offset + 13));
        e.setUpdateTime(DbColumns.str(cursor, offset + 14));
        e.setCompleteTime(DbColumns.str(cursor, offset + 15));
    }

    @Override
    protected Long updateKeyAfterInsert(DocUploadRecord e, long rowId) {
        // _id is the INTEGER PRIMARY KEY, so the rowid returned by the insert is the record's id.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(DocUploadRecord e) {
        // Returns null for a null entity as well as for one not yet inserted.
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
