/*
 * Stand-in for SQLite's own Android bindings (org.sqlite.database.sqlite), which no registry serves.
 * It hands the work on to android.database.sqlite. The database key is NOT applied: the
 * "?hexkey=" / "?key=" part of a "file:" URI is dropped and the file is opened without encryption,
 * and "PRAGMA rekey" is a no-op pragma for plain SQLite.
 */
package org.sqlite.database.sqlite;

import android.database.Cursor;

public final class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Opens a plain path or a "file:<path>?hexkey=.." URI; the key is not applied. */
    public static SQLiteDatabase openOrCreateDatabase(String path,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        // Drops every query parameter and leaves %HH escapes undecoded, which SQLite's URI
        // filenames would decode.
        if (path.startsWith("file:")) {
            path = path.substring("file:".length());
            int query = path.indexOf('?');
            if (query != -1) {
                path = path.substring(0, query);
            }
        }
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void close() {
        db.close();
    }
}
