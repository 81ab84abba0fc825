/*
 * Maps ProjDocTag rows in the PROJ_DOC_TAG table for greenDAO. createTable and dropTable manage
 * the table and its unique (DOC_ID, TAG_ID) index. bindValues writes an entity's fields into a
 * statement and readEntity reads them back from a cursor, both in the column order of Properties.
 * Entities are keyed by the SQLite row id, which is copied into id after insert. attachEntity
 * gives each loaded or inserted entity this DAO's session, which ProjDocTag.getTag needs to
 * resolve its tag.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table PROJ_DOC_TAG of {@link ProjDocTag}: one row per document and tag.
 */
public class ProjDocTagDao extends AbstractDao<ProjDocTag, Long> {

    public static final String TABLENAME = "PROJ_DOC_TAG";

    /**
     * Ordinals 0 to 2 must match the column order in createTable and the offsets used by
     * bindValues and readEntity, so adding a column means changing all three.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DocId = new Property(1, String.class, "docId", false, "DOC_ID");
        public final static Property TagId = new Property(2, String.class, "tagId", false, "TAG_ID");
    }

    /**
     * Kept so attachEntity can hand it to each entity.
     */
    private final MyLubanDaoSession daoSession;

    public ProjDocTagDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"DOC_ID\" TEXT,\"TAG_ID\" TEXT");
        // A document carries a tag once, so insertOrReplace of a new link replaces the stored one.
        db.execSQL("CREATE UNIQUE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "")
                + "IDX_PROJ_DOC_TAG_DOC_ID_TAG_ID ON \"PROJ_DOC_TAG\" (\"DOC_ID\",\"TAG_ID\");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void attachEntity(ProjDocTag e) {
        super.attachEntity(e);
        // Without this, ProjDocTag.getTag throws DaoException, because the entity has no session.
        e.__setDaoSession(daoSession);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ProjDocTag e) {
        DbColumns.bind(stmt, e.getId(), e.getDocId(), e.getTagId());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected ProjDocTag readEntity(Cursor cursor, int offset) {
        ProjDocTag e = new ProjDocTag();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, ProjDocTag e, int offset) {
        e.setId(DbColumns.lng(cursor, offset));
        e.setDocId(DbColumns.str(cursor, offset + 1));
        e.setTagId(DbColumns.str(cursor, offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(ProjDocTag e, long rowId) {
        // "_id" is declared INTEGER PRIMARY KEY, so in SQLite it is the row id itself. Copying
        // rowId keeps the entity's key equal to the stored one; for example, the first insert into
        // an empty table gets 1.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(ProjDocTag e) {
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
