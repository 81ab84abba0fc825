/*
 * Maps PatrolOfflinePoint entities to the PATROL_OFFLINE_POINT table through greenDAO's
 * AbstractDao. createTable declares nine columns, bindValues writes the fields in that column
 * order, and readEntity reads them back by offset. attachEntity also hands the session to each
 * entity it attaches, which later lets PatrolOfflinePoint.getItems query the item table. The
 * Property ordinals, the column list, the bind order and the read offsets must change together.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table PATROL_OFFLINE_POINT of {@link PatrolOfflinePoint}.
 */
public class PatrolOfflinePointDao extends AbstractDao<PatrolOfflinePoint, Long> {

    public static final String TABLENAME = "PATROL_OFFLINE_POINT";

    public static class Properties {
        /**
         * Each ordinal is the column's position. LONGITUDE and LATITUDE, at 7 and 8, are REAL
         * columns read as Double.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Code = new Property(1, String.class, "code", false, "CODE");
        public final static Property EnterpriseId = new Property(2, Integer.class, "enterpriseId", false, "ENTERPRISE_ID");
        public final static Property ProxyId = new Property(3, String.class, "proxyId", false, "PROXY_ID");
        public final static Property localCreateTime = new Property(4, Long.class, "localCreateTime", false, "LOCAL_CREATE_TIME");
        public final static Property status = new Property(5, Integer.class, "status", false, "STATUS");
        public final static Property Address = new Property(6, String.class, "address", false, "ADDRESS");
        public final static Property Longitude = new Property(7, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Latitude = new Property(8, Double.class, "latitude", false, "LATITUDE");
    }

    /**
     * The session passed to the constructor, kept so attachEntity can give it to each entity.
     */
    private final MyLubanDaoSession daoSession;

    public PatrolOfflinePointDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // CODE is what ties a point to its item rows in PATROL_OFFLINE_POINT_TASK. _id, declared
        // INTEGER PRIMARY KEY, is the SQLite rowid.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"CODE\" TEXT,"
                + "\"ENTERPRISE_ID\" INTEGER,\"PROXY_ID\" TEXT,\"LOCAL_CREATE_TIME\" INTEGER,\"STATUS\" INTEGER,"
                + "\"ADDRESS\" TEXT,\"LONGITUDE\" REAL,\"LATITUDE\" REAL");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void attachEntity(PatrolOfflinePoint e) {
        // The base class attaches first; then the session is set so the entity's getItems can run.
        super.attachEntity(e);
        e.__setDaoSession(daoSession);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PatrolOfflinePoint e) {
        DbColumns.bind(stmt, e.getId(), e.getCode(), e.getEnterpriseId(), e.getProxyId(), e.getLocalCreateTime(),
                e.getStatus(), e.getAddress(), e.getLongitude(), e.getLatitude());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected PatrolOfflinePoint readEntity(Cursor cursor, int offset) {
        PatrolOfflinePoint e = new PatrolOfflinePoint();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, PatrolOfflinePoint e, int offset) {
        // offset + n follows the Property ordinals; for example, with offset 0 LOCAL_CREATE_TIME
        // is read from column 4.
        e.setId(DbColumns.lng(cursor, offset));
        e.setCode(DbColumns.str(cursor, offset + 1));
        e.setEnterpriseId(DbColumns.integer(cursor, offset + 2));
        e.setProxyId(DbColumns.str(cursor, offset + 3));
        e.setLocalCreateTime(DbColumns.lng(cursor, offset + 4));
        e.setStatus(DbColumns.integer(cursor, offset + 5));
        e.setAddress(DbColumns.str(cursor, offset + 6));
        e.setLongitude(DbColumns.dbl(cursor, offset + 7));
        e.setLatitude(DbColumns.dbl(cursor, offset + 8));
    }

    @Override
    protected Long updateKeyAfterInsert(PatrolOfflinePoint e, long rowId) {
        // _id is the rowid alias, so the insert's row id becomes the entity's key.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(PatrolOfflinePoint e) {
        // A null entity gives a null key.
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
