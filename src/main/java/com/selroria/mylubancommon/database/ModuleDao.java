/*
 * Maps Module entities to the MODULE table through greenDAO's AbstractDao. createTable declares
 * twelve columns, bindValues writes the entity's fields to a statement in that column order, and
 * readEntity reads them back by offset from the first column. The Property ordinals, the column
 * list, the bind arguments and the read offsets form one ordering, so they must change together.
 * The five Boolean fields live in INTEGER columns because SQLite has no separate boolean type.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table MODULE of {@link Module}: type is 1 for a main module and 2 for a secondary one, shown
 * whether it is shown, and visible whether the server shows it.
 */
public class ModuleDao extends AbstractDao<Module, Long> {

    public static final String TABLENAME = "MODULE";

    /**
     * Query code names columns through these constants, whose ordinals give each column's position
     * in the row.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property enterpriseId = new Property(1, Integer.class, "enterpriseId", false, "ENTERPRISE_ID");
        public final static Property moduleId = new Property(2, String.class, "moduleId", false, "MODULE_ID");
        public final static Property type = new Property(3, Integer.class, "type", false, "TYPE");
        public final static Property moduleName = new Property(4, String.class, "moduleName", false, "MODULE_NAME");
        public final static Property iconUrl = new Property(5, String.class, "iconUrl", false, "ICON_URL");
        public final static Property syncFlag = new Property(6, Boolean.class, "syncFlag", false, "SYNC_FLAG");
        public final static Property shown = new Property(7, Boolean.class, "shown", false, "SHOWN");
        public final static Property visible = new Property(8, Boolean.class, "visible", false, "VISIBLE");
        public final static Property pinned = new Property(9, Boolean.class, "pinned", false, "PINNED");
        /**
         * The field is order but the column is SORT_ORDER. Queries built through this constant get
         * the column name right, while raw SQL must use SORT_ORDER.
         */
        public final static Property order = new Property(10, Integer.class, "order", false, "SORT_ORDER");
        public final static Property enabled = new Property(11, Boolean.class, "enabled", false, "ENABLED");
    }

    public ModuleDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Column order here fixes the offsets used by readEntity: _id at offset, ENTERPRISE_ID at
        // offset + 1, and so on through ENABLED at offset + 11.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"ENTERPRISE_ID\" INTEGER,"
                + "\"MODULE_ID\" TEXT,\"TYPE\" INTEGER,\"MODULE_NAME\" TEXT,\"ICON_URL\" TEXT,\"SYNC_FLAG\" INTEGER,"
                + "\"SHOWN\" INTEGER,\"VISIBLE\" INTEGER,\"PINNED\" INTEGER,\"SORT_ORDER\" INTEGER,\"ENABLED\" INTEGER");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Module e) {
        // Twelve values in column order; the id is bound first, matching _id at position 0.
        DbColumns.bind(stmt, e.getId(), e.getEnterpriseId(), e.getModuleId(), e.getType(), e.getModuleName(),
                e.getIconUrl(), e.getSyncFlag(), e.getShown(), e.getVisible(), e.getPinned(), e.getOrder(),
                e.getEnabled());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected Module readEntity(Cursor cursor, int offset) {
        // Builds an empty Module and fills it through the three-argument overload, so both paths
        // read the columns the same way.
        Module e = new Module();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, Module e, int offset) {
        // offset is where this table's columns begin in the cursor row, so each field reads offset
        // plus its Property ordinal. For example, with offset 0 SORT_ORDER is read from column 10.
        e.setId(DbColumns.lng(cursor, offset));
        e.setEnterpriseId(DbColumns.integer(cursor, offset + 1));
        e.setModuleId(DbColumns.str(cursor, offset + 2));
        e.setType(DbColumns.integer(cursor, offset + 3));
        e.setModuleName(DbColumns.str(cursor, offset + 4));
        e.setIconUrl(DbColumns.str(cursor, offset + 5));
        e.setSyncFlag(DbColumns.bool(cursor, offset + 6));
        e.setShown(DbColumns.bool(cursor, offset + 7));
        e.setVisible(DbColumns.bool(cursor, offset + 8));
        e.setPinned(DbColumns.bool(cursor, offset + 9));
        e.setOrder(DbColumns.integer(cursor, offset + 10));
        e.setEnabled(DbColumns.bool(cursor, offset + 11));
    }

    @Override
    protected Long updateKeyAfterInsert(Module e, long rowId) {
        // _id is INTEGER PRIMARY KEY, the SQLite rowid alias, so the row id returned by the insert
        // is the entity's key.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Module e) {
        // A null entity gives a null key.
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
