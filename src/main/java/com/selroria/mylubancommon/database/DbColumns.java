/*
 * Holds the SQL-building, parameter-binding and cursor-reading helpers the DAOs here call, so each
 * DAO only lists its columns.
 */
package com.selroria.mylubancommon.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Shared table and column code of the DAOs in this package.
 */
final class DbColumns {

    private DbColumns() {
    }

    static void create(SQLiteDatabase db, boolean ifNotExists, String table, String columns) {
        // With ifNotExists true and table COMPANY this runs CREATE TABLE IF NOT EXISTS "COMPANY"
        // (...); the column text is inserted unchanged.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + table + "\" (" + columns + ");");
    }

    static void drop(SQLiteDatabase db, boolean ifExists, String table) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + table + "\"");
    }

    /**
     * Binds the values to parameters 1..n in column order; a null value stays NULL.
     */
    static void bind(SQLiteStatement stmt, Object... values) {
        // Clearing first drops bindings from the statement's previous use, so any value skipped
        // below is NULL rather than stale.
        stmt.clearBindings();
        // SQLite parameters are 1-based: values[0] binds to 1 and values[1] to 2. Doubles take
        // bindDouble, Integers and Longs take bindLong, and Booleans become 1 or 0.
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v instanceof String) {
                stmt.bindString(i + 1, (String) v);
            } else if (v instanceof Boolean) {
                stmt.bindLong(i + 1, (Boolean) v ? 1L : 0L);
            } else if (v instanceof Double) {
                stmt.bindDouble(i + 1, (Double) v);
            } else if (v instanceof Number) {
                stmt.bindLong(i + 1, ((Number) v).longValue());
            } else if (v instanceof byte[]) {
                stmt.bindBlob(i + 1, (byte[]) v);
            }
        }
    }

    static String str(Cursor c, int i) {
        // Checks isNull first so a NULL column yields null instead of the cursor's default value.
        return c.isNull(i) ? null : c.getString(i);
    }

    static Long lng(Cursor c, int i) {
        return c.isNull(i) ? null : c.getLong(i);
    }

    static Integer integer(Cursor c, int i) {
        return c.isNull(i) ? null : c.getInt(i);
    }

    static Boolean bool(Cursor c, int i) {
        // Any nonzero value reads as true; 0 is false.
        return c.isNull(i) ? null : c.getShort(i) != 0;
    }

    static Double dbl(Cursor c, int i) {
        return c.isNull(i) ? null : c.getDouble(i);
    }

    static byte[] blob(Cursor c, int i) {
        return c.isNull(i) ? null : c.getBlob(i);
    }
}
