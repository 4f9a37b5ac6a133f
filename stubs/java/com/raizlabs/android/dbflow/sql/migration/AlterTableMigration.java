// Stands in for DBFlow 3.x's AlterTableMigration: adds the columns onPreMigrate names to the
// model's table, each one only if the table lacks it.
package com.raizlabs.android.dbflow.sql.migration;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class AlterTableMigration<T> {

    private final Class<T> mTable;
    private final Map<String, SQLiteType> mColumns = new LinkedHashMap<>();

    public AlterTableMigration(Class<T> table) {
        mTable = table;
    }

    public void onPreMigrate() {
    }

    public AlterTableMigration<T> addColumn(SQLiteType type, String name) {
        mColumns.put(name, type);
        return this;
    }

    public void migrate(DatabaseWrapper database) {
        String table = FlowManager.getModelAdapter(mTable).getTableName();
        Cursor cursor = database.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            for (Map.Entry<String, SQLiteType> column : mColumns.entrySet()) {
                // Looks the name up as given; DBFlow strips backticks first, so here a backticked
                // name never matches an existing column.
                if (cursor.getColumnIndex(column.getKey()) == -1) {
                    database.execSQL("ALTER TABLE " + table + " ADD COLUMN "
                            + QueryBuilder.quoteIfNeeded(column.getKey()) + " " + column.getValue().name(), new Object[0]);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
