/*
 * Reads and writes ConsumptionHistory rows in CONSUMPTION_HISTORY through greenDAO's AbstractDao
 * hooks, with DbColumns building the SQL and handling NULL in both directions. The eight columns
 * line up by position: Property ordinal n is bind parameter n+1 and cursor index offset+n. Adding
 * or moving a column therefore means changing createTable, Properties, bindValues and readEntity
 * together.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table CONSUMPTION_HISTORY of {@link ConsumptionHistory}.
 */
public class ConsumptionHistoryDao extends AbstractDao<ConsumptionHistory, Long> {

    public static final String TABLENAME = "CONSUMPTION_HISTORY";

    /**
     * Unlike CompanyDao's, these property names start in lower case, and queries must use them as
     * spelled.
     */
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
        // Integer fields map to INTEGER columns and Strings to TEXT; no column is NOT NULL,
        // matching the boxed fields.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"ENTERPRISE_ID\" INTEGER,\"PROJECT_ID\" INTEGER,"
                + "\"CONSUMPTION_TYPE\" INTEGER,\"GROUP_NAME\" TEXT,\"GROUP_ORDER\" INTEGER,\"CONSUMPTION_NAME\" TEXT,"
                + "\"CONSUMPTION_UNIT\" TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ConsumptionHistory e) {
        // Integer values go through bindLong and Strings through bindString; a null getter result
        // leaves that parameter NULL.
        DbColumns.bind(stmt, e.getId(), e.getEnterpriseId(), e.getProjectId(), e.getConsumptionType(), e.getGroupName(), e.getGroupOrder(),
                e.getConsumptionName(), e.getConsumptionUnit());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected ConsumptionHistory readEntity(Cursor cursor, int offset) {
        ConsumptionHistory e = new ConsumptionHistory();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, ConsumptionHistory e, int offset) {
        // Each setter gets the value at offset plus the ordinal; with offset 0, groupName comes
        // from index 4 and consumptionUnit from 7.
        e.setId(DbColumns.lng(cursor, offset));
        e.setEnterpriseId(DbColumns.integer(cursor, offset + 1));
        e.setProjectId(DbColumns.integer(cursor, offset + 2));
        e.setConsumptionType(DbColumns.integer(cursor, offset + 3));
        e.setGroupName(DbColumns.str(cursor, offset + 4));
        e.setGroupOrder(DbColumns.integer(cursor, offset + 5));
        e.setConsumptionName(DbColumns.str(cursor, offset + 6));
        e.setConsumptionUnit(DbColumns.str(cursor, offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(ConsumptionHistory e, long rowId) {
        // _id is SQLite's rowid, so the insert's rowId becomes both the entity's id and the DAO's
        // key.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(ConsumptionHistory e) {
        // A null entity yields a null key instead of throwing.
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
