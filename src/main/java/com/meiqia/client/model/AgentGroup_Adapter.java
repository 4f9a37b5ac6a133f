/*
 * Maps AgentGroup objects to and from the `AgentGroup` SQLite table. Values go out through
 * ContentValues or a prepared statement, come back from a Cursor, and rows are matched by the `id`
 * primary key. Column names and properties come from AgentGroup_Table. The insert SQL, the bind
 * indexes and the CREATE statement list the same six columns in the same order: id, created_on,
 * enterprise_id, last_updated, name, token. Because these positions are written out by hand,
 * changing a column means updating every one of these places together.
 */
package com.meiqia.client.model;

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

public final class AgentGroup_Adapter extends ModelAdapter<AgentGroup> {

    /**
     * The holder argument is not used; only the database definition is passed on to ModelAdapter.
     */
    public AgentGroup_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    /**
     * @return The model class that this adapter is for
     */
    @Override
    public final Class<AgentGroup> getModelClass() {
        return AgentGroup.class;
    }

    @Override
    public final String getTableName() {
        return "`AgentGroup`";
    }

    /**
     * @return All column properties for this table.
     */
    @Override
    public final IProperty[] getAllColumnProperties() {
        // Delegates to AgentGroup_Table so the column list is kept in one place; that method
        // builds a new array on each call.
        return AgentGroup_Table.getAllColumnProperties();
    }

    /**
     * Puts each of the six columns under its property's cursor key. id is always written, and each
     * String field writes an explicit SQL NULL when its getter returns null, so the ContentValues
     * always holds all six keys.
     */
    @Override
    public final void bindToInsertValues(ContentValues values, AgentGroup model) {
        values.put(AgentGroup_Table.id.getCursorKey(), model.getId());
        if (model.getCreated_on() != null) {
            values.put(AgentGroup_Table.created_on.getCursorKey(), model.getCreated_on());
        } else {
            values.putNull(AgentGroup_Table.created_on.getCursorKey());
        }
        if (model.getEnterprise_id() != null) {
            values.put(AgentGroup_Table.enterprise_id.getCursorKey(), model.getEnterprise_id());
        } else {
            values.putNull(AgentGroup_Table.enterprise_id.getCursorKey());
        }
        if (model.getLast_updated() != null) {
            values.put(AgentGroup_Table.last_updated.getCursorKey(), model.getLast_updated());
        } else {
            values.putNull(AgentGroup_Table.last_updated.getCursorKey());
        }
        if (model.getName() != null) {
            values.put(AgentGroup_Table.name.getCursorKey(), model.getName());
        } else {
            values.putNull(AgentGroup_Table.name.getCursorKey());
        }
        if (model.getToken() != null) {
            values.put(AgentGroup_Table.token.getCursorKey(), model.getToken());
        } else {
            values.putNull(AgentGroup_Table.token.getCursorKey());
        }
    }

    /**
     * Reuses the insert mapping, so this path writes the same six columns, id included.
     */
    @Override
    public final void bindToContentValues(ContentValues values, AgentGroup model) {
        bindToInsertValues(values, model);
    }

    /**
     * Binds the six fields at positions start+1 through start+6, matching the order of the ?
     * placeholders in getInsertStatementQuery. With start 0, id goes to index 1 and token to index
     * 6. The offset lets these values follow other parameters in a larger statement. Null strings
     * are bound with bindNull instead of bindString.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, AgentGroup model, int start) {
        statement.bindLong(start + 1, model.getId());
        if (model.getCreated_on() != null) {
            statement.bindString(start + 2, model.getCreated_on());
        } else {
            statement.bindNull(start + 2);
        }
        if (model.getEnterprise_id() != null) {
            statement.bindString(start + 3, model.getEnterprise_id());
        } else {
            statement.bindNull(start + 3);
        }
        if (model.getLast_updated() != null) {
            statement.bindString(start + 4, model.getLast_updated());
        } else {
            statement.bindNull(start + 4);
        }
        if (model.getName() != null) {
            statement.bindString(start + 5, model.getName());
        } else {
            statement.bindNull(start + 5);
        }
        if (model.getToken() != null) {
            statement.bindString(start + 6, model.getToken());
        } else {
            statement.bindNull(start + 6);
        }
    }

    /**
     * Offset 0 lines the indexes up with the six placeholders of the insert query.
     */
    @Override
    public final void bindToStatement(DatabaseStatement statement, AgentGroup model) {
        bindToInsertStatement(statement, model, 0);
    }

    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `AgentGroup`(`id`,`created_on`,`enterprise_id`,`last_updated`,`name`,`token`) VALUES (?,?,?,?,?,?)";
    }

    /**
     * Same INSERT text as getInsertStatementQuery, so one binding order fits both.
     */
    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `AgentGroup`(`id`,`created_on`,`enterprise_id`,`last_updated`,`name`,`token`) VALUES (?,?,?,?,?,?)";
    }

    /**
     * IF NOT EXISTS makes the statement do nothing when the table already exists, so running it
     * again neither fails nor clears rows. id is INTEGER and the key; the other five columns are
     * TEXT.
     */
    @Override
    public final String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `AgentGroup`(`id` INTEGER,`created_on` TEXT,`enterprise_id` TEXT,`last_updated` TEXT,`name` TEXT,`token` TEXT, PRIMARY KEY(`id`));";
    }

    /**
     * Looks each column up by name, so a cursor with any column order or only some of the columns
     * works. A missing column (index -1) or a NULL value resets the field to 0 for id or null for
     * the strings, so no earlier value left in a reused model survives.
     */
    @Override
    public final void loadFromCursor(Cursor cursor, AgentGroup model) {
        int indexid = cursor.getColumnIndex("id");
        if (indexid != -1 && !cursor.isNull(indexid)) {
            model.setId(cursor.getInt(indexid));
        } else {
            model.setId(0);
        }

        int indexcreated_on = cursor.getColumnIndex("created_on");
        if (indexcreated_on != -1 && !cursor.isNull(indexcreated_on)) {
            model.setCreated_on(cursor.getString(indexcreated_on));
        } else {
            model.setCreated_on(null);
        }

        int indexenterprise_id = cursor.getColumnIndex("enterprise_id");
        if (indexenterprise_id != -1 && !cursor.isNull(indexenterprise_id)) {
            model.setEnterprise_id(cursor.getString(indexenterprise_id));
        } else {
            model.setEnterprise_id(null);
        }

        int indexlast_updated = cursor.getColumnIndex("last_updated");
        if (indexlast_updated != -1 && !cursor.isNull(indexlast_updated)) {
            model.setLast_updated(cursor.getString(indexlast_updated));
        } else {
            model.setLast_updated(null);
        }

        int indexname = cursor.getColumnIndex("name");
        if (indexname != -1 && !cursor.isNull(indexname)) {
            model.setName(cursor.getString(indexname));
        } else {
            model.setName(null);
        }

        int indextoken = cursor.getColumnIndex("token");
        if (indextoken != -1 && !cursor.isNull(indextoken)) {
            model.setToken(cursor.getString(indextoken));
        } else {
            model.setToken(null);
        }
    }

    /**
     * Runs SELECT COUNT(*) limited by the primary-key clause and returns true when at least one
     * row has this model's id.
     */
    @Override
    public final boolean exists(AgentGroup model, DatabaseWrapper wrapper) {
        return new Select(Method.count()).from(AgentGroup.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
    }

    /**
     * Matches on id alone, so a model whose id is still 0 matches a stored row with id 0.
     */
    @Override
    public final ConditionGroup getPrimaryConditionClause(AgentGroup model) {
        ConditionGroup clause = ConditionGroup.clause();
        clause.and(AgentGroup_Table.id.eq(model.getId()));
        return clause;
    }

    @Override
    public final AgentGroup newInstance() {
        return new AgentGroup();
    }

    /**
     * Goes through AgentGroup_Table.getProperty, which throws IllegalArgumentException for a name
     * that is not one of the six columns.
     */
    @Override
    public final BaseProperty getProperty(String name) {
        return AgentGroup_Table.getProperty(name);
    }
}
