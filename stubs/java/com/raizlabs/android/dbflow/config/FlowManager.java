// Stands in for DBFlow 3.x's FlowManager: init(Context) loads the app's GeneratedDatabaseHolder by
// its fixed name, as DBFlow does, and finds the database and adapter of a model class.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

public class FlowManager {

    private static Context sContext;
    private static DatabaseHolder sHolder;

    public static void init(Context context) {
        sContext = context;
        try {
            sHolder = (DatabaseHolder) Class.forName("com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder").newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No GeneratedDatabaseHolder in the build", e);
        }
    }

    static Context getContext() {
        return sContext;
    }

    public static DatabaseDefinition getDatabaseForTable(Class<?> table) {
        DatabaseDefinition database = sHolder.getDatabaseForTable(table);
        if (database == null) {
            throw new IllegalArgumentException("No database holds the table of " + table.getName());
        }
        return database;
    }

    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return getDatabaseForTable(table).getModelAdapterForTable(table);
    }
}
