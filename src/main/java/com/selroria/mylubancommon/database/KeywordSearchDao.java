/*
 * Keeps KeywordSearch rows in the KEYWORD_SEARCH table through greenDAO's AbstractDao hooks, with
 * DbColumns building the SQL and binding and reading values. The five columns keep the same order
 * in Properties, createTable, bindValues and readEntity. That lets each property's ordinal serve
 * as both its bind parameter minus one and its cursor offset.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Table KEYWORD_SEARCH of {@link KeywordSearch}.
 */
public class KeywordSearchDao extends AbstractDao<KeywordSearch, Long> {

    public static final String TABLENAME = "KEYWORD_SEARCH";

    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property keyword = new Property(1, String.class, "keyword", false, "KEYWORD");
        public final static Property searchCount = new Property(2, Integer.class, "searchCount", false, "SEARCH_COUNT");
        public final static Property searchType = new Property(3, Integer.class, "searchType", false, "SEARCH_TYPE");
        public final static Property lastSearchTime = new Property(4, String.class, "lastSearchTime", false, "LAST_SEARCH_TIME");
    }

    public KeywordSearchDao(DaoConfig config, MyLubanDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // KEYWORD carries no UNIQUE constraint, so the table itself does not stop one keyword from
        // being saved in several rows.
        DbColumns.create(db, ifNotExists, TABLENAME, "\"_id\" INTEGER PRIMARY KEY ,\"KEYWORD\" TEXT,\"SEARCH_COUNT\" INTEGER,"
                + "\"SEARCH_TYPE\" INTEGER,\"LAST_SEARCH_TIME\" TEXT");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        DbColumns.drop(db, ifExists, TABLENAME);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, KeywordSearch e) {
        // searchCount and searchType are Integers bound with bindLong; lastSearchTime is a String
        // bound as TEXT.
        DbColumns.bind(stmt, e.getId(), e.getKeyword(), e.getSearchCount(), e.getSearchType(), e.getLastSearchTime());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DbColumns.lng(cursor, offset);
    }

    @Override
    protected KeywordSearch readEntity(Cursor cursor, int offset) {
        KeywordSearch e = new KeywordSearch();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, KeywordSearch e, int offset) {
        e.setId(DbColumns.lng(cursor, offset));
        e.setKeyword(DbColumns.str(cursor, offset + 1));
        // A NULL SEARCH_COUNT reads back as null, not 0, so a counter that was never set stays
        // distinguishable from zero.
        e.setSearchCount(DbColumns.integer(cursor, offset + 2));
        e.setSearchType(DbColumns.integer(cursor, offset + 3));
        e.setLastSearchTime(DbColumns.str(cursor, offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(KeywordSearch e, long rowId) {
        // The insert's rowid is the _id, so it becomes the entity's id.
        e.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(KeywordSearch e) {
        return e == null ? null : e.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
