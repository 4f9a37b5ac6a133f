// Stands in for DBFlow 3.x's DatabaseHolder: the type converters by model class and the database
// of each table.
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.converter.TypeConverter;

import java.util.HashMap;
import java.util.Map;

public abstract class DatabaseHolder {

    protected final Map<Class<?>, TypeConverter> typeConverters = new HashMap<>();
    private final Map<Class<?>, DatabaseDefinition> mDatabaseForTable = new HashMap<>();

    public TypeConverter getTypeConverterForClass(Class<?> clazz) {
        return typeConverters.get(clazz);
    }

    void putDatabaseForTable(Class<?> table, DatabaseDefinition database) {
        mDatabaseForTable.put(table, database);
    }

    DatabaseDefinition getDatabaseForTable(Class<?> table) {
        return mDatabaseForTable.get(table);
    }
}
