/*
 * Moves PermItem rows between SQLite and model objects for DBFlow: it writes id, key and key_type
 * into ContentValues or prepared statements, reads them back from a cursor, creates the table, and
 * checks existence by primary key. The id comes from the model rather than being generated, so
 * both insert paths bind the same three columns in the same order.
 */
package com.meiqia.client.stroage.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * 权限项表
 */
public final class PermItem_Adapter extends ModelAdapter<PermItem> {

    /**
     * The holder argument is not used; only the database definition is passed to the base adapter.
     */
    public PermItem_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<PermItem> getModelClass() {
        return PermItem.class;
    }

    @Override
    public final String getTableName() {
        return "`PermItem`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return PermItem_Table.getAllColumnProperties();
    }

    @Override
    public final void bindToInsertValues(ContentValues values, PermItem model) {
        values.put(PermItem_Table.id.getCursorKey(), model.getId());
        if (model.getKey() != null) {
            values.put(PermItem_Table.key.getCursorKey(), model.getKey());
        } else {
            values.putNull(PermItem_Table.key.getCursorKey());
        }
        if (model.getKey_type() != null) {
            values.put(PermItem_Table.key_type.getCursorKey(), model.getKey_type());
        } else {
            values.putNull(PermItem_Table.key_type.getCursorKey());
        }
    }

    @Override
    public final void bindToContentValues(ContentValues values, PermItem model) {
        // Same content as the insert values, since id is already included there.
        this.bindToInsertValues(values, model);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, PermItem model, int start) {
        statement.bindLong(1 + start, model.getId());
        if (model.getKey() != null) {
            statement.bindString(2 + start, model.getKey());
        } else {
            statement.bindNull(2 + start);
        }
        if (model.getKey_type() != null) {
            statement.bindString(3 + start, model.getKey_type());
        } else {
            statement.bindNull(3 + start);
        }
    }

    @Override
    public final void bindToStatement(DatabaseStatement statement, PermItem model) {
        this.bindToInsertStatement(statement, model, 0);
    }

    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `PermItem`(`id`,`key`,`key_type`) VALUES (?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `PermItem`(`id`,`key`,`key_type`) VALUES (?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `PermItem`(`id` INTEGER,`key` TEXT,`key_type` TEXT, PRIMARY KEY(`id`));";
    }

    @Override
    public final void loadFromCursor(Cursor cursor, PermItem model) {
        int indexid = cursor.getColumnIndex("id");
        if (indexid != -1 && !cursor.isNull(indexid)) {
            model.setId(cursor.getInt(indexid));
        } else {
            model.setId(0);
        }
        int indexkey = cursor.getColumnIndex("key");
        if (indexkey != -1 && !cursor.isNull(indexkey)) {
            model.setKey(cursor.getString(indexkey));
        } else {
            model.setKey(null);
        }
        int indexkey_type = cursor.getColumnIndex("key_type");
        if (indexkey_type != -1 && !cursor.isNull(indexkey_type)) {
            model.setKey_type(cursor.getString(indexkey_type));
        } else {
            model.setKey_type(null);
        }
    }

    @Override
    public final boolean exists(PermItem model, DatabaseWrapper wrapper) {
        return new Select(Method.count())
                .from(PermItem.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0L;
    }

    @Override
    public final ConditionGroup getPrimaryConditionClause(PermItem model) {
        ConditionGroup clause = ConditionGroup.clause();
        clause.and(PermItem_Table.id.eq(model.getId()));
        return clause;
    }

    @Override
    public final PermItem newInstance() {
        return new PermItem();
    }

    @Override
    public final BaseProperty getProperty(String name) {
        return PermItem_Table.getProperty(name);
    }
}
