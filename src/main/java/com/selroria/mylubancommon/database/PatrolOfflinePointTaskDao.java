/*
 * Maps PatrolOfflinePointItem entities to the PATROL_OFFLINE_POINT_TASK table through greenDAO's
 * AbstractDao. createTable declares seven columns, bindValues writes an item's fields in that
 * order, and readEntity reads them back by offset. PatrolOfflinePoint.getItems uses this DAO's
 * query builder with the PointCode property to collect a point's items. Unlike the point DAO, this
 * one does not override attachEntity, so items get no session and have no lazy relations.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table PATROL_OFFLINE_POINT_TASK of {@link PatrolOfflinePointItem}.
 */
public class PatrolOfflinePointTaskDao extends AbstractDao<PatrolOfflinePointItem, Long> {

    public static final String TABLENAME = "PATROL_OFFLINE_POINT_TASK";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * PatrolOfflinePoint.getItems filters on this column, so renaming it changes that query.
         */
        public final static Property PointCode = new Property(1, String.class, "pointCode", false, "POINT_CODE");
        public final static Property MarkId = new Property(2, String.class, "markId", false, "MARK_ID");
        public final static Property MarkName = new Property(3, String.class, "markName", false, "MARK_NAME");
        public final static Property Result = new Property(4, Integer.class, "result", false, "RESULT");
        public final static Property Remark = new Property(5, String.class, "remark", false, "REMARK");
        public final static Property PhotoPaths = new Property(6, String.class, "photoPaths", false, "PHOTO_PATHS");
    }

    public PatrolOfflinePointTaskDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Column order here fixes readEntity's offsets: _id at 0, POINT_CODE at 1, and so on
        // through PHOTO_PATHS at 6.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"POINT_CODE\" TEXT,"
                + "\"MARK_ID\" TEXT,\"MARK_NAME\" TEXT,\"RESULT\" INTEGER,\"REMARK\" TEXT,\"PHOTO_PATHS\" TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PatrolOfflinePointItem e) {
        DbColumns.bind(stmt, e.getId(), e.getPointCode(), e.getMarkId(), e.getMarkName(), e.getResult(), e.getRemark(),
                e.getPhotoPaths());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected PatrolOfflinePointItem readEntity(Cursor cursor, int offset) {
        PatrolOfflinePointItem e = new PatrolOfflinePointItem();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, PatrolOfflinePointItem e, int offset) {
        // offset marks where this table's columns start in the row; for example, at offset 0
        // RESULT comes from column 4 as an Integer.
        e.setId(DbColumns.lng(cursor, offset));
        e.setPointCode(DbColumns.str(cursor, offset + 1));
        e.setMarkId(DbColumns.str(cursor, offset + 2));
        e.setMarkName(DbColumns.str(cursor, offset + 3));
        e.setResult(DbColumns.integer(cursor, offset + 4));
        e.setRemark(DbColumns.str(cursor, offset + 5));
        e.setPhotoPaths(DbColumns.str(cursor, offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(PatrolOfflinePointItem e, long rowId) {
        // _id is the rowid alias, so the insert's row id becomes the item's key.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(PatrolOfflinePointItem e) {
        // A null entity gives a null key.
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
