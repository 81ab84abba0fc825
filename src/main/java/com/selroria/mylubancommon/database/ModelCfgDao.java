/*
 * Maps ModelCfg entities to the MODEL_CFG SQLite table through greenDAO's AbstractDao. createTable
 * builds the table and a unique index, bindValues writes an entity's four fields into a prepared
 * statement, and the readEntity overloads fill an entity back from a cursor row. Column position
 * is the shared contract: the Properties ordinals, the column list in createTable, the argument
 * order in bindValues and the cursor offsets in readEntity must agree. A new column therefore has
 * to be added at the same position in all four places.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table MODEL_CFG of {@link ModelCfg}.
 */
public class ModelCfgDao extends AbstractDao<ModelCfg, Long> {

    public static final String TABLENAME = "MODEL_CFG";

    /**
     * Ordinal 0 is the primary key and maps to "_id"; the other three columns follow in table
     * order.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property modelFileUuid = new Property(1, String.class, "modelFileUuid", false, "MODEL_FILE_UUID");
        public final static Property key = new Property(2, String.class, "key", false, "KEY");
        public final static Property value = new Property(3, String.class, "value", false, "VALUE");
    }

    public ModelCfgDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * SQLite treats each null as distinct in a unique index, so rows whose MODEL_FILE_UUID or KEY
     * is null are not held to the one-row-per-pair rule.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // "_id" declared INTEGER PRIMARY KEY is SQLite's alias for the rowid, which lets
        // updateKeyAfterInsert copy the insert's row id into the entity.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"MODEL_FILE_UUID\" TEXT,\"KEY\" TEXT,\"VALUE\" TEXT");
        // One row per model file and key, so insertOrReplace of a new entity replaces the old row.
        db.execSQL("CREATE UNIQUE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "")
                + "IDX_MODEL_CFG_MODEL_FILE_UUID_KEY ON \"MODEL_CFG\" (\"MODEL_FILE_UUID\",\"KEY\");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ModelCfg e) {
        DbColumns.bind(stmt, e.getId(), e.getModelFileUuid(), e.getKey(), e.getValue());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected ModelCfg readEntity(Cursor cursor, int offset) {
        ModelCfg e = new ModelCfg();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, ModelCfg e, int offset) {
        e.setId(DbColumns.lng(cursor, offset));
        e.setModelFileUuid(DbColumns.str(cursor, offset + 1));
        e.setKey(DbColumns.str(cursor, offset + 2));
        e.setValue(DbColumns.str(cursor, offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(ModelCfg e, long rowId) {
        // The entity's id becomes the new row id, so a later update or delete of the same object
        // addresses this row.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(ModelCfg e) {
        // A null entity yields a null key instead of a NullPointerException.
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
