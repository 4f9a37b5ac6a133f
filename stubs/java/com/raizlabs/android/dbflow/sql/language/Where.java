// Stands in for DBFlow 3.x's Where: runs the statement with its conditions; rows come back as
// models through the table's adapter (newInstance + loadFromCursor).
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {

    private final From<T> mFrom;
    private final SQLCondition[] mConditions;

    Where(From<T> from, SQLCondition... conditions) {
        mFrom = from;
        mConditions = conditions;
    }

    private String getQuery(List<String> args) {
        StringBuilder query = new StringBuilder(mFrom.mStatement).append(" FROM ")
                .append(FlowManager.getModelAdapter(mFrom.mTable).getTableName());
        for (int i = 0; i < mConditions.length; i++) {
            query.append(i == 0 ? " WHERE " : " AND ");
            // Values go in here as bind parameters; DBFlow's conditions write them into the SQL
            // text instead.
            mConditions[i].appendConditionToQuery(query, args);
        }
        return query.toString();
    }

    private Cursor cursor(DatabaseWrapper database) {
        List<String> args = new ArrayList<>();
        String query = getQuery(args);
        return database.rawQuery(query, args.toArray(new String[0]));
    }

    private DatabaseWrapper database() {
        return FlowManager.getDatabaseForTable(mFrom.mTable).getWritableDatabase();
    }

    public List<T> queryList() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(mFrom.mTable);
        List<T> models = new ArrayList<>();
        Cursor cursor = cursor(database());
        try {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /**
     * Loads every matching row and returns the first, or null when none match; DBFlow's Where adds
     * LIMIT 1 before querying.
     */
    public T querySingle() {
        List<T> models = queryList();
        return models.isEmpty() ? null : models.get(0);
    }

    /** Runs the statement (the code runs its DELETEs this way). */
    public void query() {
        List<String> args = new ArrayList<>();
        String query = getQuery(args);
        database().execSQL(query, args.toArray());
    }

    public long count(DatabaseWrapper database) {
        Cursor cursor = cursor(database);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
