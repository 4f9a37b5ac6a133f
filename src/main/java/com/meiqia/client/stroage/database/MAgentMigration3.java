/*
 * A DBFlow alter-table migration for the MAgent table: onPreMigrate registers one TEXT column,
 * privilege_range, which the AlterTableMigration base then adds when the migration runs.
 */
package com.meiqia.client.stroage.database;

import com.meiqia.client.stroage.model.MAgent;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

/**
 * 迁移类，为 MAgent 插入新列
 */
public class MAgentMigration3 extends AlterTableMigration<MAgent> {

    public MAgentMigration3(Class<MAgent> table) {
        super(table);
    }

    @Override
    public void onPreMigrate() {
        addColumn(SQLiteType.TEXT,"privilege_range");
    }
}
