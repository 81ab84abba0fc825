/*
 * Maps RecentlyOpenedProject to the RECENTLY_OPENED_PROJECT table for greenDAO. createTable lays
 * out fourteen columns, bindValues writes the entity's getters into a statement in that order, and
 * readEntity reads them back from a cursor with the same offsets. The key is the SQLite row id,
 * copied into the entity after insert, and entities may be updated in place.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table RECENTLY_OPENED_PROJECT of {@link RecentlyOpenedProject}, keyed by ppid.
 */
public class RecentlyOpenedProjectDao extends AbstractDao<RecentlyOpenedProject, Long> {

    public static final String TABLENAME = "RECENTLY_OPENED_PROJECT";

    /**
     * Each Property's ordinal is its column index: ordinal 0 is "_id" and ordinal 13 is
     * "PRODUCT_ID". The column list in createTable, the argument order in bindValues and the
     * offset + n in readEntity must all follow it, or values land in the wrong column.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeptId = new Property(1, String.class, "deptId", false, "DEPT_ID");
        public final static Property EnterpriseId = new Property(2, Integer.class, "enterpriseId", false, "ENTERPRISE_ID");
        public final static Property ProjName = new Property(3, String.class, "projName", false, "PROJ_NAME");
        public final static Property UpdateTime = new Property(4, String.class, "updateTime", false, "UPDATE_TIME");
        public final static Property ProjModel = new Property(5, Integer.class, "projModel", false, "PROJ_MODEL");
        public final static Property ProjType = new Property(6, Integer.class, "projType", false, "PROJ_TYPE");
        public final static Property SubType = new Property(7, String.class, "subType", false, "SUB_TYPE");
        public final static Property BigPicUuid = new Property(8, String.class, "bigPicUuid", false, "BIG_PIC_UUID");
        public final static Property SmallPicUuid = new Property(9, String.class, "smallPicUuid", false, "SMALL_PIC_UUID");
        public final static Property LastOpenTime = new Property(10, String.class, "lastOpenTime", false, "LAST_OPEN_TIME");
        public final static Property ModelFileUuid = new Property(11, String.class, "modelFileUuid", false, "MODEL_FILE_UUID");
        public final static Property DeptName = new Property(12, String.class, "deptName", false, "DEPT_NAME");
        public final static Property ProductId = new Property(13, Integer.class, "productId", false, "PRODUCT_ID");
    }

    public RecentlyOpenedProjectDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // INTEGER columns hold the Integer fields and TEXT columns hold the String ones, including
        // both times. "_id" INTEGER PRIMARY KEY makes the key the row id.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"DEPT_ID\" TEXT,"
                + "\"ENTERPRISE_ID\" INTEGER,\"PROJ_NAME\" TEXT,\"UPDATE_TIME\" TEXT,\"PROJ_MODEL\" INTEGER,"
                + "\"PROJ_TYPE\" INTEGER,\"SUB_TYPE\" TEXT,\"BIG_PIC_UUID\" TEXT,\"SMALL_PIC_UUID\" TEXT,"
                + "\"LAST_OPEN_TIME\" TEXT,\"MODEL_FILE_UUID\" TEXT,\"DEPT_NAME\" TEXT,\"PRODUCT_ID\" INTEGER");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RecentlyOpenedProject e) {
        // Argument order is the column order. Swapping two getters of the same type would still
        // compile and would store each value in the other's column.
        DbColumns.bind(stmt, e.getId(), e.getDeptId(), e.getEnterpriseId(), e.getProjName(), e.getUpdateTime(), e.getProjModel(),
                e.getProjType(), e.getSubType(), e.getBigPicUuid(), e.getSmallPicUuid(), e.getLastOpenTime(), e.getModelFileUuid(),
                e.getDeptName(), e.getProductId());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, read at offset itself.
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected RecentlyOpenedProject readEntity(Cursor cursor, int offset) {
        // Creates an empty entity and fills it through the three-argument readEntity, so both
        // paths share one column mapping.
        RecentlyOpenedProject e = new RecentlyOpenedProject();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, RecentlyOpenedProject e, int offset) {
        // offset is where this entity's columns begin in the cursor, and it is not 0 when the row
        // is part of a wider result; with offset 3, for example, PROJ_NAME is read from column 6.
        e.setId(DbColumns.lng(cursor, offset));
        e.setDeptId(DbColumns.str(cursor, offset + 1));
        e.setEnterpriseId(DbColumns.integer(cursor, offset + 2));
        e.setProjName(DbColumns.str(cursor, offset + 3));
        e.setUpdateTime(DbColumns.str(cursor, offset + 4));
        e.setProjModel(DbColumns.integer(cursor, offset + 5));
        e.setProjType(DbColumns.integer(cursor, offset + 6));
        e.setSubType(DbColumns.str(cursor, offset + 7));
        e.setBigPicUuid(DbColumns.str(cursor, offset + 8));
        e.setSmallPicUuid(DbColumns.str(cursor, offset + 9));
        e.setLastOpenTime(DbColumns.str(cursor, offset + 10));
        e.setModelFileUuid(DbColumns.str(cursor, offset + 11));
        e.setDeptName(DbColumns.str(cursor, offset + 12));
        e.setProductId(DbColumns.integer(cursor, offset + 13));
    }

    @Override
    protected Long updateKeyAfterInsert(RecentlyOpenedProject e, long rowId) {
        // Because "_id" aliases the row id, the id that SQLite gave the new row is the key.
        // Setting it lets a later update or delete find the row.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(RecentlyOpenedProject e) {
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
