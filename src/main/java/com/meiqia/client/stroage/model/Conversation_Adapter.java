/*
 * Maps Conversation objects to and from the `Conversation` SQLite table for the DBFlow ORM, one
 * column per field. Writes go through either ContentValues keyed by column name or a prepared
 * statement with 27 positional placeholders, and reads fill an existing Conversation from a Cursor
 * row. The tags and visit_info columns hold TEXT produced by two type converters fetched from the
 * DatabaseHolder at construction, so both directions depend on those converters. The column order
 * in the insert SQL, in bindToInsertStatement and in the creation query must stay aligned. Row
 * identity is the `id` column alone, which drives the existence check.
 */
package com.meiqia.client.stroage.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.stroage.converter.TagListConverter;
import com.meiqia.client.stroage.converter.VisitInfoConverter;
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
 * DBFlow adapter for Conversation; it keeps no per-row state, so one instance can serve every
 * Conversation read and write.
 */
public final class Conversation_Adapter extends ModelAdapter<Conversation> {

    /**
     * Turns a TagList into the TEXT stored in the tags column and back; it is used by both bind
     * methods and by loadFromCursor.
     */
    private final TagListConverter tagListConverter;
    /**
     * Turns a VisitInfo into the TEXT stored in the visit_info column and back, mirroring
     * tagListConverter.
     */
    private final VisitInfoConverter visitInfoConverter;

    /**
     * Contructs a new instance of this {@link ModelAdapter}
     *
     * @param databaseHolder The holder that supplies the type converters.
     * @param databaseDefinition   The {@link DatabaseDefinition} of this table.
     */
    public Conversation_Adapter(DatabaseHolder databaseHolder, DatabaseDefinition databaseDefinition) {
        // Passes the table's DatabaseDefinition up to ModelAdapter, which uses it to tie this
        // adapter to its database.
        super(databaseDefinition);
        // Looks up the converters by the model type they handle and casts them to their concrete
        // classes. If the holder has registered a different converter class for TagList or
        // VisitInfo, the cast throws ClassCastException at construction.
        tagListConverter = (TagListConverter) databaseHolder.getTypeConverterForClass(TagList.class);
        visitInfoConverter = (VisitInfoConverter) databaseHolder.getTypeConverterForClass(VisitInfo.class);
    }


    @Override
    public final Class<Conversation> getModelClass() {
        // Tells DBFlow which model class this adapter reads and writes.
        return Conversation.class;
    }

    @Override
    public final String getTableName() {
        // The back-quotes are part of the returned name, so callers that build SQL from it get an
        // already quoted identifier.
        return "`Conversation`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        // Delegates to the generated table class, so the column list is defined in one place.
        return Conversation_Table.getAllColumnProperties();
    }

    /**
     * Fills contentValues with all 27 columns, keyed by each property's cursor key. Nullable
     * String fields and converter results are written with putNull when they are null, so an
     * update built from these values clears a column instead of leaving its old value. Numeric and
     * boolean fields are always written.
     */
    @Override
    public final void bindToInsertValues(ContentValues contentValues, Conversation conversation) {

        // Holds the converted TEXT for tags and later for visit_info; it is reused because the two
        // conversions never overlap.
        String dbValue = null;

        // id is written like any other column, so an update made from these values also rewrites
        // the primary key.
        contentValues.put(Conversation_Table.id.getCursorKey(), conversation.getId());

        contentValues.put(Conversation_Table.agent_id.getCursorKey(), conversation.getAgent_id());

        contentValues.put(Conversation_Table.agent_msg_num.getCursorKey(), conversation.getAgent_msg_num());

        contentValues.put(Conversation_Table.assignee.getCursorKey(), conversation.getAssignee());

        contentValues.put(Conversation_Table.client_msg_num.getCursorKey(), conversation.getClient_msg_num());

        contentValues.put(Conversation_Table.converse_duration.getCursorKey(), conversation.getConverse_duration());
        // created_on, last_msg_created_on and ended_on are read as fields rather than through
        // getters, and the same direct access is used in every bind and load method.
        if (conversation.created_on != null) {
            contentValues.put(Conversation_Table.created_on.getCursorKey(), conversation.created_on);
        } else {
            contentValues.putNull(Conversation_Table.created_on.getCursorKey());
        }

        contentValues.put(Conversation_Table.enterprise_id.getCursorKey(), conversation.getEnterprise_id());

        contentValues.put(Conversation_Table.first_response_wait_time.getCursorKey(), conversation.getFirst_response_wait_time());

        // The boolean is stored as 1 or 0 in an INTEGER column; loadFromCursor reverses this by
        // testing for exactly 1.
        contentValues.put(Conversation_Table.is_client_online.getCursorKey(), conversation.getIs_client_online() ? 1 : 0);
        if (conversation.getLast_msg_content() != null) {
            contentValues.put(Conversation_Table.last_msg_content.getCursorKey(), conversation.getLast_msg_content());
        } else {
            contentValues.putNull(Conversation_Table.last_msg_content.getCursorKey());
        }
        if (conversation.last_msg_created_on != null) {
            contentValues.put(Conversation_Table.last_msg_created_on.getCursorKey(), conversation.last_msg_created_on);
        } else {
            contentValues.putNull(Conversation_Table.last_msg_created_on.getCursorKey());
        }
        if (conversation.getLast_updated() != null) {
            contentValues.put(Conversation_Table.last_updated.getCursorKey(), conversation.getLast_updated());
        } else {
            contentValues.putNull(Conversation_Table.last_updated.getCursorKey());
        }

        contentValues.put(Conversation_Table.msg_num.getCursorKey(), conversation.getMsg_num());
        // The converter runs only for a non-null TagList. Its result is checked again because a
        // converter can return null for a non-null value, and in that case NULL is stored as well.
        dbValue = conversation.getTags() != null ? tagListConverter.getDBValue(conversation.getTags()) : null;
        if (dbValue != null) {
            contentValues.put(Conversation_Table.tags.getCursorKey(), dbValue);
        } else {
            contentValues.putNull(Conversation_Table.tags.getCursorKey());
        }
        if (conversation.getTitle() != null) {
            contentValues.put(Conversation_Table.title.getCursorKey(), conversation.getTitle());
        } else {
            contentValues.putNull(Conversation_Table.title.getCursorKey());
        }
        if (conversation.getTrack_id() != null) {
            contentValues.put(Conversation_Table.track_id.getCursorKey(), conversation.getTrack_id());
        } else {
            contentValues.putNull(Conversation_Table.track_id.getCursorKey());
        }
        if (conversation.getType() != null) {
            contentValues.put(Conversation_Table.type.getCursorKey(), conversation.getType());
        } else {
            contentValues.putNull(Conversation_Table.type.getCursorKey());
        }
        if (conversation.getUrl() != null) {
            contentValues.put(Conversation_Table.url.getCursorKey(), conversation.getUrl());
        } else {
            contentValues.putNull(Conversation_Table.url.getCursorKey());
        }
        if (conversation.getVisit_id() != null) {
            contentValues.put(Conversation_Table.visit_id.getCursorKey(), conversation.getVisit_id());
        } else {
            contentValues.putNull(Conversation_Table.visit_id.getCursorKey());
        }
        if (conversation.getConv_url() != null) {
            contentValues.put(Conversation_Table.conv_url.getCursorKey(), conversation.getConv_url());
        } else {
            contentValues.putNull(Conversation_Table.conv_url.getCursorKey());
        }
        if (conversation.getConv_title() != null) {
            contentValues.put(Conversation_Table.conv_title.getCursorKey(), conversation.getConv_title());
        } else {
            contentValues.putNull(Conversation_Table.conv_title.getCursorKey());
        }
        // Same two-step null handling as tags: a null VisitInfo, or a null converter result,
        // becomes SQL NULL.
        dbValue = conversation.getVisit_info() != null ? visitInfoConverter.getDBValue(conversation.getVisit_info()) : null;
        if (dbValue != null) {
            contentValues.put(Conversation_Table.visit_info.getCursorKey(), dbValue);
        } else {
            contentValues.putNull(Conversation_Table.visit_info.getCursorKey());
        }

        contentValues.put(Conversation_Table.unreadCnt.getCursorKey(), conversation.getUnreadCnt());
        if (conversation.getClient_first_send_time() != null) {
            contentValues.put(Conversation_Table.client_first_send_time.getCursorKey(), conversation.getClient_first_send_time());
        } else {
            contentValues.putNull(Conversation_Table.client_first_send_time.getCursorKey());
        }
        if (conversation.getEnded_by() != null) {
            contentValues.put(Conversation_Table.ended_by.getCursorKey(), conversation.getEnded_by());
        } else {
            contentValues.putNull(Conversation_Table.ended_by.getCursorKey());
        }
        if (conversation.ended_on != null) {
            contentValues.put(Conversation_Table.ended_on.getCursorKey(), conversation.ended_on);
        } else {
            contentValues.putNull(Conversation_Table.ended_on.getCursorKey());
        }
    }

    /**
     * Updates use exactly the same column set as inserts, so every column, id included, is
     * overwritten on update.
     */
    @Override
    public final void bindToContentValues(ContentValues contentValues, Conversation conversation) {
        bindToInsertValues(contentValues, conversation);
    }

    /**
     * Binds the 27 values to positional placeholders from start + 1 to start + 27, in the column
     * order of getInsertStatementQuery. For example, with start = 0 tags binds at index 15 and
     * ended_on at 27; with start = 5, id binds at 6. Reordering a bind without reordering the SQL
     * would shift values into the wrong columns without any error.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, Conversation conversation, int start) {

        // Same reuse as in bindToInsertValues: tags first, then visit_info.
        String dbValue = null;

        // SQLite placeholders are 1-based, which is why the first column is start + 1.
        databaseStatement.bindLong(start + 1, conversation.getId());

        databaseStatement.bindLong(start + 2, conversation.getAgent_id());

        databaseStatement.bindLong(start + 3, conversation.getAgent_msg_num());

        databaseStatement.bindLong(start + 4, conversation.getAssignee());

        databaseStatement.bindLong(start + 5, conversation.getClient_msg_num());

        databaseStatement.bindLong(start + 6, conversation.getConverse_duration());
        // Each nullable String binds with bindString only when it is non-null, because a null here
        // is bound explicitly with bindNull.
        if (conversation.created_on != null) {
            databaseStatement.bindString(start + 7, conversation.created_on);
        } else {
            databaseStatement.bindNull(start + 7);
        }

        databaseStatement.bindLong(start + 8, conversation.getEnterprise_id());

        databaseStatement.bindLong(start + 9, conversation.getFirst_response_wait_time());

        // Same 1/0 encoding as in bindToInsertValues, so rows written by either path read back the
        // same.
        databaseStatement.bindLong(start + 10, conversation.getIs_client_online() ? 1 : 0);
        if (conversation.getLast_msg_content() != null) {
            databaseStatement.bindString(start + 11, conversation.getLast_msg_content());
        } else {
            databaseStatement.bindNull(start + 11);
        }
        if (conversation.last_msg_created_on != null) {
            databaseStatement.bindString(start + 12, conversation.last_msg_created_on);
        } else {
            databaseStatement.bindNull(start + 12);
        }
        if (conversation.getLast_updated() != null) {
            databaseStatement.bindString(start + 13, conversation.getLast_updated());
        } else {
            databaseStatement.bindNull(start + 13);
        }

        databaseStatement.bindLong(start + 14, conversation.getMsg_num());
        // Converter output is bound as TEXT at index 15, matching the `tags` TEXT column in the
        // creation query.
        dbValue = conversation.getTags() != null ? tagListConverter.getDBValue(conversation.getTags()) : null;
        if (dbValue != null) {
            databaseStatement.bindString(start + 15, dbValue);
        } else {
            databaseStatement.bindNull(start + 15);
        }
        if (conversation.getTitle() != null) {
            databaseStatement.bindString(start + 16, conversation.getTitle());
        } else {
            databaseStatement.bindNull(start + 16);
        }
        if (conversation.getTrack_id() != null) {
            databaseStatement.bindString(start + 17, conversation.getTrack_id());
        } else {
            databaseStatement.bindNull(start + 17);
        }
        if (conversation.getType() != null) {
            databaseStatement.bindString(start + 18, conversation.getType());
        } else {
            databaseStatement.bindNull(start + 18);
        }
        if (conversation.getUrl() != null) {
            databaseStatement.bindString(start + 19, conversation.getUrl());
        } else {
            databaseStatement.bindNull(start + 19);
        }
        if (conversation.getVisit_id() != null) {
            databaseStatement.bindString(start + 20, conversation.getVisit_id());
        } else {
            databaseStatement.bindNull(start + 20);
        }
        if (conversation.getConv_url() != null) {
            databaseStatement.bindString(start + 21, conversation.getConv_url());
        } else {
            databaseStatement.bindNull(start + 21);
        }
        if (conversation.getConv_title() != null) {
            databaseStatement.bindString(start + 22, conversation.getConv_title());
        } else {
            databaseStatement.bindNull(start + 22);
        }
        // visit_info goes to index 23, the 23rd column listed in the insert SQL.
        dbValue = conversation.getVisit_info() != null ? visitInfoConverter.getDBValue(conversation.getVisit_info()) : null;
        if (dbValue != null) {
            databaseStatement.bindString(start + 23, dbValue);
        } else {
            databaseStatement.bindNull(start + 23);
        }

        // unreadCnt binds as a long at index 24, with no null branch, just as its ContentValues
        // counterpart always writes a number.
        databaseStatement.bindLong(start + 24, conversation.getUnreadCnt());
        if (conversation.getClient_first_send_time() != null) {
            databaseStatement.bindString(start + 25, conversation.getClient_first_send_time());
        } else {
            databaseStatement.bindNull(start + 25);
        }
        if (conversation.getEnded_by() != null) {
            databaseStatement.bindString(start + 26, conversation.getEnded_by());
        } else {
            databaseStatement.bindNull(start + 26);
        }
        if (conversation.ended_on != null) {
            databaseStatement.bindString(start + 27, conversation.ended_on);
        } else {
            databaseStatement.bindNull(start + 27);
        }
    }

    /**
     * Uses offset 0, so the statement must be compiled from getInsertStatementQuery or
     * getCompiledStatementQuery, whose placeholders run from 1 to 27.
     */
    @Override
    public final void bindToStatement(DatabaseStatement databaseStatement, Conversation conversation) {
        bindToInsertStatement(databaseStatement, conversation, 0);
    }

    @Override
    public final String getInsertStatementQuery() {
        // Plain INSERT with no conflict clause: inserting a row whose id already exists violates
        // PRIMARY KEY(`id`) and fails under SQLite's default abort behaviour. The 27 placeholders
        // correspond one to one with the binds in bindToInsertStatement.
        return "INSERT INTO `Conversation`(`id`,`agent_id`,`agent_msg_num`,`assignee`,`client_msg_num`,`converse_duration`,`created_on`," +
                "`enterprise_id`,`first_response_wait_time`,`is_client_online`,`last_msg_content`,`last_msg_created_on`," +
                "`last_updated`,`msg_num`,`tags`,`title`,`track_id`,`type`,`url`,`visit_id`,`conv_url`,`conv_title`," +
                "`visit_info`,`unreadCnt`,`client_first_send_time`,`ended_by`,`ended_on`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
                "?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Returns the same SQL as getInsertStatementQuery, so both compiled paths bind identically
        // through bindToStatement.
        return "INSERT INTO `Conversation`(`id`,`agent_id`,`agent_msg_num`,`assignee`,`client_msg_num`,`converse_duration`," +
                "`created_on`,`enterprise_id`,`first_response_wait_time`,`is_client_online`,`last_msg_content`," +
                "`last_msg_created_on`,`last_updated`,`msg_num`,`tags`,`title`,`track_id`,`type`,`url`,`visit_id`,`conv_url`," +
                "`conv_title`,`visit_info`,`unreadCnt`,`client_first_send_time`,`ended_by`,`ended_on`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
                "?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS makes repeated creation calls harmless. Column types follow the bind
        // methods: numbers and the boolean are INTEGER, and strings and converter output are TEXT.
        // `id` is the only key.
        return "CREATE TABLE IF NOT EXISTS `Conversation`(`id` INTEGER,`agent_id` INTEGER,`agent_msg_num` INTEGER,`assignee` INTEGER," +
                "`client_msg_num` INTEGER,`converse_duration` INTEGER,`created_on` TEXT,`enterprise_id` INTEGER," +
                "`first_response_wait_time` INTEGER,`is_client_online` INTEGER,`last_msg_content` TEXT,`last_msg_created_on` TEXT," +
                "`last_updated` TEXT,`msg_num` INTEGER,`tags` TEXT,`title` TEXT,`track_id` TEXT,`type` TEXT,`url` TEXT," +
                "`visit_id` TEXT,`conv_url` TEXT,`conv_title` TEXT,`visit_info` TEXT,`unreadCnt` INTEGER,`client_first_send_time` " +
                "TEXT,`ended_by` TEXT,`ended_on` TEXT, PRIMARY KEY(`id`));";
    }

    /**
     * Overwrites every field of the given conversation from the current cursor row. A column that
     * is absent from the cursor is treated the same as SQL NULL: number fields become 0, the
     * boolean becomes false, and String and converted fields become null. A projection that
     * selects only some columns therefore resets all the others instead of leaving their earlier
     * values.
     */
    @Override
    public final void loadFromCursor(Cursor cursor, Conversation conversation) {
        int columnIndex;

        /** Loads id from the cursor */
        columnIndex = cursor.getColumnIndex("id");
        // getColumnIndex returns -1 when the column is not in the result set, and that check must
        // come first, because isNull needs a valid index.
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setId(cursor.getInt(columnIndex));
        } else {
            conversation.setId(0);
        }


        /** Loads agent_id from the cursor */
        columnIndex = cursor.getColumnIndex("agent_id");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            // agent_id is read with getLong, while most other numeric columns here are read with
            // getInt.
            conversation.setAgent_id(cursor.getLong(columnIndex));
        } else {
            conversation.setAgent_id(0);
        }


        /** Loads agent_msg_num from the cursor */
        columnIndex = cursor.getColumnIndex("agent_msg_num");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setAgent_msg_num(cursor.getInt(columnIndex));
        } else {
            conversation.setAgent_msg_num(0);
        }


        /** Loads assignee from the cursor */
        columnIndex = cursor.getColumnIndex("assignee");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setAssignee(cursor.getInt(columnIndex));
        } else {
            conversation.setAssignee(0);
        }


        /** Loads client_msg_num from the cursor */
        columnIndex = cursor.getColumnIndex("client_msg_num");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setClient_msg_num(cursor.getInt(columnIndex));
        } else {
            conversation.setClient_msg_num(0);
        }


        /** Loads converse_duration from the cursor */
        columnIndex = cursor.getColumnIndex("converse_duration");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setConverse_duration(cursor.getInt(columnIndex));
        } else {
            conversation.setConverse_duration(0);
        }


        /** Loads created_on from the cursor */
        columnIndex = cursor.getColumnIndex("created_on");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.created_on = cursor.getString(columnIndex);
        } else {
            // Explicitly nulling the field matters when a Conversation object is refilled from
            // another row, since it drops the previous row's value.
            conversation.created_on = null;
        }


        /** Loads enterprise_id from the cursor */
        columnIndex = cursor.getColumnIndex("enterprise_id");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setEnterprise_id(cursor.getInt(columnIndex));
        } else {
            conversation.setEnterprise_id(0);
        }


        /** Loads first_response_wait_time from the cursor */
        columnIndex = cursor.getColumnIndex("first_response_wait_time");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setFirst_response_wait_time(cursor.getInt(columnIndex));
        } else {
            conversation.setFirst_response_wait_time(0);
        }


        /** Loads is_client_online from the cursor */
        columnIndex = cursor.getColumnIndex("is_client_online");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            // Only a stored 1 reads back as true; 0, 2 or any other integer gives false.
            conversation.setIs_client_online(cursor.getInt(columnIndex) == 1);
        } else {
            conversation.setIs_client_online(false);
        }


        /** Loads last_msg_content from the cursor */
        columnIndex = cursor.getColumnIndex("last_msg_content");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setLast_msg_content(cursor.getString(columnIndex));
        } else {
            conversation.setLast_msg_content(null);
        }


        /** Loads last_msg_created_on from the cursor */
        columnIndex = cursor.getColumnIndex("last_msg_created_on");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.last_msg_created_on = cursor.getString(columnIndex);
        } else {
            conversation.last_msg_created_on = null;
        }


        /** Loads last_updated from the cursor */
        columnIndex = cursor.getColumnIndex("last_updated");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setLast_updated(cursor.getString(columnIndex));
        } else {
            conversation.setLast_updated(null);
        }


        /** Loads msg_num from the cursor */
        columnIndex = cursor.getColumnIndex("msg_num");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setMsg_num(cursor.getInt(columnIndex));
        } else {
            conversation.setMsg_num(0);
        }


        /** Loads tags from the cursor */
        columnIndex = cursor.getColumnIndex("tags");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            // TEXT is turned back into a TagList only for a non-null column, so the converter is
            // never given a null string from this path.
            conversation.setTags(tagListConverter.getModelValue(cursor.getString(columnIndex)));
        } else {
            conversation.setTags(null);
        }


        /** Loads title from the cursor */
        columnIndex = cursor.getColumnIndex("title");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setTitle(cursor.getString(columnIndex));
        } else {
            conversation.setTitle(null);
        }


        /** Loads track_id from the cursor */
        columnIndex = cursor.getColumnIndex("track_id");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setTrack_id(cursor.getString(columnIndex));
        } else {
            conversation.setTrack_id(null);
        }


        /** Loads type from the cursor */
        columnIndex = cursor.getColumnIndex("type");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setType(cursor.getString(columnIndex));
        } else {
            conversation.setType(null);
        }


        /** Loads url from the cursor */
        columnIndex = cursor.getColumnIndex("url");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setUrl(cursor.getString(columnIndex));
        } else {
            conversation.setUrl(null);
        }


        /** Loads visit_id from the cursor */
        columnIndex = cursor.getColumnIndex("visit_id");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setVisit_id(cursor.getString(columnIndex));
        } else {
            conversation.setVisit_id(null);
        }

        /** Loads conv_url from the cursor */
        columnIndex = cursor.getColumnIndex("conv_url");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setConv_url(cursor.getString(columnIndex));
        } else {
            conversation.setConv_url(null);
        }

        /** Loads conv_title from the cursor */
        columnIndex = cursor.getColumnIndex("conv_title");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setConv_title(cursor.getString(columnIndex));
        } else {
            conversation.setConv_title(null);
        }

        /** Loads visit_info from the cursor */
        columnIndex = cursor.getColumnIndex("visit_info");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            // Same decoding path as tags, through visitInfoConverter.
            conversation.setVisit_info(visitInfoConverter.getModelValue(cursor.getString(columnIndex)));
        } else {
            conversation.setVisit_info(null);
        }

        /** Loads unreadCnt from the cursor */
        columnIndex = cursor.getColumnIndex("unreadCnt");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setUnreadCnt(cursor.getInt(columnIndex));
        } else {
            conversation.setUnreadCnt(0);
        }

        /** Loads client_first_send_time from the cursor */
        columnIndex = cursor.getColumnIndex("client_first_send_time");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setClient_first_send_time(cursor.getString(columnIndex));
        } else {
            conversation.setClient_first_send_time(null);
        }

        /** Loads ended_by from the cursor */
        columnIndex = cursor.getColumnIndex("ended_by");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            conversation.setEnded_by(cursor.getString(columnIndex));
        } else {
            conversation.setEnded_by(null);
        }

        /** Loads ended_on from the cursor */
        columnIndex = cursor.getColumnIndex("ended_on");
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            // The last of the three fields loaded by direct assignment, matching how it is written
            // in the bind methods.
            conversation.ended_on = cursor.getString(columnIndex);
        } else {
            conversation.ended_on = null;
        }


    }

    /**
     * Runs SELECT COUNT(*) on the table, filtered by the primary key clause, through the given
     * wrapper. It returns true as soon as at least one row shares this conversation's id, whatever
     * the other columns hold.
     */
    @Override
    public final boolean exists(Conversation conversation, DatabaseWrapper wrapper) {

        return new Select(Method.count()).from(Conversation.class).where(getPrimaryConditionClause(conversation)).count(wrapper) > 0;

    }


    @Override
    public final ConditionGroup getPrimaryConditionClause(Conversation conversation) {
        ConditionGroup clause = ConditionGroup.clause();
        // The row is identified by `id` = conversation.getId() alone, which matches PRIMARY
        // KEY(`id`). A new object whose id is still 0 therefore matches any stored row with id 0.
        clause.and(Conversation_Table.id.eq(conversation.getId()));
        return clause;
    }

    @Override
    public final Conversation newInstance() {
        // Creates an empty Conversation that loadFromCursor then fills column by column.
        return new Conversation();
    }

    @Override
    public final BaseProperty getProperty(String name) {
        // Resolves a column name to its property through Conversation_Table, keeping name lookup
        // in the same place as getAllColumnProperties.
        return Conversation_Table.getProperty(name);
    }
}
