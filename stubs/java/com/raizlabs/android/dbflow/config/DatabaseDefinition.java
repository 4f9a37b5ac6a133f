// Stands in for DBFlow 3.x's DatabaseDefinition: one SQLite database with its model adapters and
// migrations. Opened on first use; a new file gets every table's creation query, an older version
// gets the creation queries (for tables it lacks) and then the migrations above its version.
package com.raizlabs.android.dbflow.config;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseDefinition {

    private final String mName;
    private final int mVersion;
    private final Map<Class<?>, ModelAdapter<?>> mModelAdapters = new LinkedHashMap<>();
    private final TreeMap<Integer, List<AlterTableMigration<?>>> mMigrations = new TreeMap<>();
    private DatabaseWrapper mDatabase;

    public DatabaseDefinition(String name, int version) {
        mName = name;
        mVersion = version;
    }

    public void addModelAdapter(ModelAdapter<?> adapter, DatabaseHolder holder) {
        mModelAdapters.put(adapter.getModelClass(), adapter);
        holder.putDatabaseForTable(adapter.getModelClass(), this);
    }

    public void addMigration(int version, AlterTableMigration<?> migration) {
        if (!mMigrations.containsKey(version)) {
            mMigrations.put(version, new ArrayList<AlterTableMigration<?>>());
        }
        mMigrations.get(version).add(migration);
    }

    @SuppressWarnings("unchecked")
    public <T> ModelAdapter<T> getModelAdapterForTable(Class<T> table) {
        return (ModelAdapter<T>) mModelAdapters.get(table);
    }

    public synchronized DatabaseWrapper getWritableDatabase() {
        if (mDatabase == null) {
            SQLiteOpenHelper helper = new SQLiteOpenHelper(FlowManager.getContext(), mName, null, mVersion) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    createTables(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    createTables(db);
                    for (List<AlterTableMigration<?>> migrations : mMigrations.subMap(oldVersion, false, newVersion, true).values()) {
                        for (AlterTableMigration<?> migration : migrations) {
                            // Each migration gets onPreMigrate and migrate but never onPostMigrate
                            // in this stub, unlike DBFlow, which also calls onPostMigrate after
                            // each migration; the migrations still run inside the transaction that
                            // SQLiteOpenHelper holds during onUpgrade.
                            migration.onPreMigrate();
                            migration.migrate(new DatabaseWrapper(db));
                        }
                    }
                }
            };
            mDatabase = new DatabaseWrapper(helper.getWritableDatabase());
        }
        return mDatabase;
    }

    private void createTables(SQLiteDatabase db) {
        for (ModelAdapter<?> adapter : mModelAdapters.values()) {
            db.execSQL(adapter.getCreationQuery());
        }
    }
}
