// Stands in for DBFlow 3.x's DatabaseWrapper: the open SQLite database.
package com.raizlabs.android.dbflow.structure.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseWrapper {

    private final SQLiteDatabase mDatabase;

    public DatabaseWrapper(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Unlike DBFlow's one-argument execSQL, takes bind arguments; Android's execSQL rejects a null
     * array.
     */
    public void execSQL(String query, Object[] args) {
        mDatabase.execSQL(query, args);
    }

    public Cursor rawQuery(String query, String[] args) {
        return mDatabase.rawQuery(query, args);
    }

    public DatabaseStatement compileStatement(String query) {
        return new DatabaseStatement(mDatabase.compileStatement(query));
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return mDatabase.update(table, values, where, args);
    }
}
