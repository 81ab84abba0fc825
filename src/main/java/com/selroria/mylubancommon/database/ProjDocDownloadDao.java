/*
 * Maps ProjDocDownload entities to PROJ_DOC_DOWNLOAD through greenDAO's AbstractDao, using the
 * text document id as primary key instead of a row id. createTable declares nineteen columns,
 * bindValues writes the entity's fields in that order, and readEntity reads them back by offset.
 * readKey, getKey and updateKeyAfterInsert all use docId as the key. attachEntity gives each
 * attached entity the session it needs for getProjDoc and getItems. The Property ordinals, the
 * column list, the bind order and the read offsets describe one ordering and must change together.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table PROJ_DOC_DOWNLOAD of {@link ProjDocDownload}, keyed by the document id.
 */
public class ProjDocDownloadDao extends AbstractDao<ProjDocDownload, String> {

    public static final String TABLENAME = "PROJ_DOC_DOWNLOAD";

    public static class Properties {
        /**
         * Ordinal 0 and the only primary key column; the other columns follow at 1 to 18 in table
         * order.
         */
        public final static Property docId = new Property(0, String.class, "docId", true, "DOC_ID");
        public final static Property FileName = new Property(1, String.class, "fileName", false, "FILE_NAME");
        public final static Property FileExt = new Property(2, String.class, "fileExt", false, "FILE_EXT");
        public final static Property DocType = new Property(3, Integer.class, "docType", false, "DOC_TYPE");
        public final static Property ProjID = new Property(4, Integer.class, "projId", false, "PROJ_ID");
        public final static Property fileUuid = new Property(5, String.class, "fileUuid", false, "FILE_UUID");
        public final static Property FileStatus = new Property(6, Integer.class, "fileStatus", false, "FILE_STATUS");
        public final static Property FileSize = new Property(7, Long.class, "fileSize", false, "FILE_SIZE");
        public final static Property completedTime = new Property(8, String.class, "completedTime", false, "COMPLETED_TIME");
        public final static Property DownloadProgress = new Property(9, Long.class, "downloadProgress", false, "DOWNLOAD_PROGRESS");
        public final static Property UpdatePerson = new Property(10, String.class, "updatePerson", false, "UPDATE_PERSON");
        public final static Property RelateInfo = new Property(11, Integer.class, "relateInfo", false, "RELATE_INFO");
        public final static Property WeaveTime = new Property(12, String.class, "weaveTime", false, "WEAVE_TIME");
        public final static Property UpdateTime = new Property(13, String.class, "updateTime", false, "UPDATE_TIME");
        public final static Property FileType = new Property(14, Integer.class, "fileType", false, "FILE_TYPE");
        public final static Property enterpriseId = new Property(15, Integer.class, "enterpriseId", false, "ENTERPRISE_ID");
        public final static Property ThumbnailUuid = new Property(16, String.class, "thumbnailUuid", false, "THUMBNAIL_UUID");
        public final static Property LastOpenTime = new Property(17, Long.class, "lastOpenTime", false, "LAST_OPEN_TIME");
        public final static Property DeptId = new Property(18, String.class, "deptId", false, "DEPT_ID");
    }

    /**
     * Kept from the constructor so attachEntity can pass it to each entity.
     */
    private final MyLubanDaoSession daoSession;

    public ProjDocDownloadDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With DOC_ID declared TEXT PRIMARY KEY NOT NULL, an entity with a null docId cannot be
        // inserted. A plain insert of an existing docId conflicts, while insertOrReplace replaces
        // the old row.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"DOC_ID\" TEXT PRIMARY KEY NOT NULL ,\"FILE_NAME\" TEXT,"
                + "\"FILE_EXT\" TEXT,\"DOC_TYPE\" INTEGER,\"PROJ_ID\" INTEGER,\"FILE_UUID\" TEXT,\"FILE_STATUS\" INTEGER,"
                + "\"FILE_SIZE\" INTEGER,\"COMPLETED_TIME\" TEXT,\"DOWNLOAD_PROGRESS\" INTEGER,\"UPDATE_PERSON\" TEXT,"
                + "\"RELATE_INFO\" INTEGER,\"WEAVE_TIME\" TEXT,\"UPDATE_TIME\" TEXT,\"FILE_TYPE\" INTEGER,"
                + "\"ENTERPRISE_ID\" INTEGER,\"THUMBNAIL_UUID\" TEXT,\"LAST_OPEN_TIME\" INTEGER,\"DEPT_ID\" TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void attachEntity(ProjDocDownload e) {
        // The base class attaches first; then the session is set so the relation getters work.
        super.attachEntity(e);
        e.__setDaoSession(daoSession);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ProjDocDownload e) {
        // docId is bound first, matching DOC_ID at position 0; the rest follow the Property
        // ordinals up to DEPT_ID at 18.
        DbColumns.bind(stmt, e.getDocId(), e.getFileName(), e.getFileExt(), e.getDocType(), e.getProjId(),
                e.getFileUuid(), e.getFileStatus(), e.getFileSize(), e.getCompletedTime(), e.getDownloadProgress(), e.getUpdatePerson(),
                e.getRelateInfo(), e.getWeaveTime(), e.getUpdateTime(), e.getFileType(), e.getEnterpriseId(), e.getThumbnailUuid(),
                e.getLastOpenTime(), e.getDeptId());
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is read as a string from the first column of this table's range, where DOC_ID
        // sits.
        return DbColumns.str(cursor, offset);
    }

    @Override
    protected ProjDocDownload readEntity(Cursor cursor, int offset) {
        ProjDocDownload e = new ProjDocDownload();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, ProjDocDownload e, int offset) {
        // offset + n mirrors the ordinals. For example, with offset 0 FILE_SIZE comes from column
        // 7 as a Long and LAST_OPEN_TIME from column 17.
        e.setDocId(DbColumns.str(cursor, offset));
        e.setFileName(DbColumns.str(cursor, offset + 1));
        e.setFileExt(DbColumns.str(cursor, offset + 2));
        e.setDocType(DbColumns.integer(cursor, offset + 3));
        e.setProjId(DbColumns.integer(cursor, offset + 4));
        e.setFileUuid(DbColumns.str(cursor, offset + 5));
        e.setFileStatus(DbColumns.integer(cursor, offset + 6));
        e.setFileSize(DbColumns.lng(cursor, offset + 7));
        e.setCompletedTime(DbColumns.str(cursor, offset + 8));
        e.setDownloadProgress(DbColumns.lng(cursor, offset + 9));
        e.setUpdatePerson(DbColumns.str(cursor, offset + 10));
        e.setRelateInfo(DbColumns.integer(cursor, offset + 11));
        e.setWeaveTime(DbColumns.str(cursor, offset + 12));
        e.setUpdateTime(DbColumns.str(cursor, offset + 13));
        e.setFileType(DbColumns.integer(cursor, offset + 14));
        e.setEnterpriseId(DbColumns.integer(cursor, offset + 15));
        e.setThumbnailUuid(DbColumns.str(cursor, offset + 16));
        e.setLastOpenTime(DbColumns.lng(cursor, offset + 17));
        e.setDeptId(DbColumns.str(cursor, offset + 18));
    }

    @Override
    protected String updateKeyAfterInsert(ProjDocDownload e, long rowId) {
        // The insert's row id is ignored: the key is the docId the entity already carried, so
        // nothing on the entity changes.
        return e.getDocId();
    }

    @Override
    protected String getKey(ProjDocDownload e) {
        // A null entity gives a null key.
        return e == null ? null : e.getDocId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
