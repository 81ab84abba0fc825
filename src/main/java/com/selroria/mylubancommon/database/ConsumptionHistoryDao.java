package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table CONSUMPTION_HISTORY of {@link PatrolPoint}: sortOrder is the enterprise id, pointType the
 * project id, pointState the consumption type, pointName the group name, level the group order, code
 * the consumption name and remark its unit.
 */
public class ConsumptionHistoryDao extends AbstractDao<PatrolPoint, Long> {

    public static final String TABLENAME = "CONSUMPTION_HISTORY";

    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property enterpriseId = new Property(1, Integer.class, "enterpriseId", false, "ENTERPRISE_ID");
        public final static Property projectId = new Property(2, Integer.class, "projectId", false, "PROJECT_ID");
        public final static Property consumptionType = new Property(3, Integer.class, "consumptionType", false, "CONSUMPTION_TYPE");
        public final static Property groupName = new Property(4, String.class, "groupName", false, "GROUP_NAME");
        public final static Property groupOrder = new Property(5, Integer.class, "groupOrder", false, "GROUP_ORDER");
        public final static Property consumptionName = new Property(6, String.class, "consumptionName", false, "CONSUMPTION_NAME");
        public final static Property consumptionUnit = new Property(7, String.class, "consumptionUnit", false, "CONSUMPTION_UNIT");
    }

    public ConsumptionHistoryDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"ENTERPRISE_ID\" INTEGER,\"PROJECT_ID\" INTEGER,"
                + "\"CONSUMPTION_TYPE\" INTEGER,\"GROUP_NAME\" TEXT,\"GROUP_ORDER\" INTEGER,\"CONSUMPTION_NAME\" TEXT,"
                + "\"CONSUMPTION_UNIT\" TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PatrolPoint e) {
        DbColumns.bind(stmt, e.getId(), e.getSortOrder(), e.getPointType(), e.getPointState(), e.getPointName(), e.getLevel(),
                e.getCode(), e.getRemark());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected PatrolPoint readEntity(Cursor cursor, int offset) {
        PatrolPoint e = new PatrolPoint();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, PatrolPoint e, int offset) {
        e.setId(DbColumns.lng(cursor, offset));
        e.setSortOrder(DbColumns.integer(cursor, offset + 1));
        e.setPointType(DbColumns.integer(cursor, offset + 2));
        e.setPointState(DbColumns.integer(cursor, offset + 3));
        e.setPointName(DbColumns.str(cursor, offset + 4));
        e.setLevel(DbColumns.integer(cursor, offset + 5));
        e.setCode(DbColumns.str(cursor, offset + 6));
        e.setRemark(DbColumns.str(cursor, offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(PatrolPoint e, long rowId) {
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(PatrolPoint e) {
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
