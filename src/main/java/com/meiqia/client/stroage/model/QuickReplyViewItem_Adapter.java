/*
 * Converts QuickReplyViewItem rows to and from model objects for DBFlow, with an integer id that
 * SQLite assigns by auto-increment. The plain insert path binds six columns and leaves id out,
 * after which updateAutoIncrement stores the new id on the model; the compiled-statement and
 * content-values paths put id in front so a row can be written with its existing id. Reading from
 * a cursor fills every field, falling back to 0 or null, and exists treats any id of 0 or below as
 * unsaved without querying.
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

public final class QuickReplyViewItem_Adapter extends ModelAdapter<QuickReplyViewItem> {
    /**
     * The holder argument is unused; only the database definition goes to the base adapter.
     */
    public QuickReplyViewItem_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<QuickReplyViewItem> getModelClass() {
        return QuickReplyViewItem.class;
    }

    @Override
    public final String getTableName() {
        return "`QuickReplyViewItem`";
    }

    @Override
    public final void updateAutoIncrement(QuickReplyViewItem model, Number id) {
        model.setId(id.intValue());
    }

    @Override
    public final Number getAutoIncrementingId(QuickReplyViewItem model) {
        return model.getId();
    }

    @Override
    public final String getAutoIncrementingColumnName() {
        return "id";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return QuickReplyViewItem_Table.getAllColumnProperties();
    }

    @Override
    public final void bindToInsertValues(ContentValues values, QuickReplyViewItem model) {
        values.put(QuickReplyViewItem_Table.itemType.getCursorKey(), model.getItemType());
        if (model.getParent() != null) {
            values.put(QuickReplyViewItem_Table.parent.getCursorKey(), model.getParent());
        } else {
            values.putNull(QuickReplyViewItem_Table.parent.getCursorKey());
        }
        if (model.getTitle() != null) {
            values.put(QuickReplyViewItem_Table.title.getCursorKey(), model.getTitle());
        } else {
            values.putNull(QuickReplyViewItem_Table.title.getCursorKey());
        }
        if (model.getContent() != null) {
            values.put(QuickReplyViewItem_Table.content.getCursorKey(), model.getContent());
        } else {
            values.putNull(QuickReplyViewItem_Table.content.getCursorKey());
        }
        if (model.getContent_type() != null) {
            values.put(QuickReplyViewItem_Table.content_type.getCursorKey(), model.getContent_type());
        } else {
            values.putNull(QuickReplyViewItem_Table.content_type.getCursorKey());
        }
        if (model.getRich_content() != null) {
            values.put(QuickReplyViewItem_Table.rich_content.getCursorKey(), model.getRich_content());
        } else {
            values.putNull(QuickReplyViewItem_Table.rich_content.getCursorKey());
        }
    }

    @Override
    public final void bindToContentValues(ContentValues values, QuickReplyViewItem model) {
        // Puts id first and then reuses the insert values, so this set carries all seven columns.
        values.put(QuickReplyViewItem_Table.id.getCursorKey(), model.getId());
        this.bindToInsertValues(values, model);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, QuickReplyViewItem model, int start) {
        statement.bindLong(1 + start, model.getItemType());
        if (model.getParent() != null) {
            statement.bindString(2 + start, model.getParent());
        } else {
            statement.bindNull(2 + start);
        }
        if (model.getTitle() != null) {
            statement.bindString(3 + start, model.getTitle());
        } else {
            statement.bindNull(3 + start);
        }
        if (model.getContent() != null) {
            statement.bindString(4 + start, model.getContent());
        } else {
            statement.bindNull(4 + start);
        }
        if (model.getContent_type() != null) {
            statement.bindString(5 + start, model.getContent_type());
        } else {
            statement.bindNull(5 + start);
        }
        if (model.getRich_content() != null) {
            statement.bindString(6 + start, model.getRich_content());
        } else {
            statement.bindNull(6 + start);
        }
    }

    @Override
    public final void bindToStatement(DatabaseStatement statement, QuickReplyViewItem model) {
        // id takes placeholder 1 and the remaining fields shift by one, so rich_content lands on
        // 7, matching the seven placeholders of the compiled query; changing either order without
        // the other binds values to the wrong columns.
        statement.bindLong(1, model.getId());
        this.bindToInsertStatement(statement, model, 1);
    }

    @Override
    public final String getInsertStatementQuery() {
        // Six placeholders without id, for inserts where the database generates the key.
        return "INSERT INTO `QuickReplyViewItem`(`itemType`,`parent`,`title`,`content`,`content_type`,`rich_content`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Seven placeholders with id first, filled by bindToStatement.
        return "INSERT INTO `QuickReplyViewItem`(`id`,`itemType`,`parent`,`title`,`content`,`content_type`,`rich_content`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // AUTOINCREMENT on the id primary key means SQLite does not reuse the id of a deleted row
        // for new inserts.
        return "CREATE TABLE IF NOT EXISTS `QuickReplyViewItem`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`itemType` INTEGER,`parent` TEXT,`title` TEXT,`content` TEXT,`content_type` TEXT,`rich_content` TEXT);";
    }

    @Override
    public final void loadFromCursor(Cursor cursor, QuickReplyViewItem model) {
        int indexid = cursor.getColumnIndex("id");
        if (indexid != -1 && !cursor.isNull(indexid)) {
            model.setId(cursor.getInt(indexid));
        } else {
            model.setId(0);
        }
        int indexitemType = cursor.getColumnIndex("itemType");
        if (indexitemType != -1 && !cursor.isNull(indexitemType)) {
            model.setItemType(cursor.getInt(indexitemType));
        } else {
            model.setItemType(0);
        }
        int indexparent = cursor.getColumnIndex("parent");
        if (indexparent != -1 && !cursor.isNull(indexparent)) {
            model.setParent(cursor.getString(indexparent));
        } else {
            model.setParent(null);
        }
        int indextitle = cursor.getColumnIndex("title");
        if (indextitle != -1 && !cursor.isNull(indextitle)) {
            model.setTitle(cursor.getString(indextitle));
        } else {
            model.setTitle(null);
        }
        int indexcontent = cursor.getColumnIndex("content");
        if (indexcontent != -1 && !cursor.isNull(indexcontent)) {
            model.setContent(cursor.getString(indexcontent));
        } else {
            model.setContent(null);
        }
        int indexcontent_type = cursor.getColumnIndex("content_type");
        if (indexcontent_type != -1 && !cursor.isNull(indexcontent_type)) {
            model.setContent_type(cursor.getString(indexcontent_type));
        } else {
            model.setContent_type(null);
        }
        int indexrich_content = cursor.getColumnIndex("rich_content");
        if (indexrich_content != -1 && !cursor.isNull(indexrich_content)) {
            model.setRich_content(cursor.getString(indexrich_content));
        } else {
            model.setRich_content(null);
        }
    }

    @Override
    public final boolean exists(QuickReplyViewItem model, DatabaseWrapper wrapper) {
        return model.getId() > 0 && new Select(Method.count())
                .from(QuickReplyViewItem.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0L;
    }

    @Override
    public final ConditionGroup getPrimaryConditionClause(QuickReplyViewItem model) {
        // Selects the row whose id equals the model's id; exists counts rows with this clause.
        ConditionGroup clause = ConditionGroup.clause();
        clause.and(QuickReplyViewItem_Table.id.eq(model.getId()));
        return clause;
    }

    @Override
    public final QuickReplyViewItem newInstance() {
        return new QuickReplyViewItem();
    }

    @Override
    public final BaseProperty getProperty(String name) {
        return QuickReplyViewItem_Table.getProperty(name);
    }
}
