/*
 * Moves MAgent objects into and out of rows of the `MAgent` table for DBFlow. Writes go through
 * bindToInsertValues (ContentValues) or bindToInsertStatement, which fills the 21 "?" slots of the
 * insert query in the same column order as the creation query. Reads go through loadFromCursor,
 * which puts a fixed default into any field whose column is missing or NULL. exists and
 * getPrimaryConditionClause identify a row by id alone. Column lists and positional indexes are
 * repeated across several methods, so adding or moving a column means editing every one of them in
 * step.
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
 * The DatabaseHolder argument is not kept; only the database definition is passed to ModelAdapter.
 */
public final class MAgent_Adapter extends ModelAdapter<MAgent> {
  public MAgent_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<MAgent> getModelClass() {
    return MAgent.class;
  }

  @Override
  public final String getTableName() {
    // The name is already backtick-quoted, matching the form used in the hand-written SQL strings
    // below.
    return "`MAgent`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return MAgent_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, MAgent model) {
    values.put(MAgent_Table.id.getCursorKey(), model.getId());

    if (model.getAvatar() != null) {
      values.put(MAgent_Table.avatar.getCursorKey(), model.getAvatar());
    } else {
      values.putNull(MAgent_Table.avatar.getCursorKey());
    }

    if (model.getCellphone() != null) {
      values.put(MAgent_Table.cellphone.getCursorKey(), model.getCellphone());
    } else {
      values.putNull(MAgent_Table.cellphone.getCursorKey());
    }

    if (model.getEmail() != null) {
      values.put(MAgent_Table.email.getCursorKey(), model.getEmail());
    } else {
      values.putNull(MAgent_Table.email.getCursorKey());
    }

    values.put(MAgent_Table.enterprise_id.getCursorKey(), model.getEnterprise_id());

    values.put(MAgent_Table.group_id.getCursorKey(), model.getGroup_id());

    if (model.getNickname() != null) {
      values.put(MAgent_Table.nickname.getCursorKey(), model.getNickname());
    } else {
      values.putNull(MAgent_Table.nickname.getCursorKey());
    }

    if (model.getPrivilege() != null) {
      values.put(MAgent_Table.privilege.getCursorKey(), model.getPrivilege());
    } else {
      values.putNull(MAgent_Table.privilege.getCursorKey());
    }

    if (model.getPrivilege_range() != null) {
      values.put(MAgent_Table.privilege_range.getCursorKey(), model.getPrivilege_range());
    } else {
      values.putNull(MAgent_Table.privilege_range.getCursorKey());
    }

    if (model.getPublic_cellphone() != null) {
      values.put(MAgent_Table.public_cellphone.getCursorKey(), model.getPublic_cellphone());
    } else {
      values.putNull(MAgent_Table.public_cellphone.getCursorKey());
    }

    if (model.getPublic_email() != null) {
      values.put(MAgent_Table.public_email.getCursorKey(), model.getPublic_email());
    } else {
      values.putNull(MAgent_Table.public_email.getCursorKey());
    }

    if (model.getQq() != null) {
      values.put(MAgent_Table.qq.getCursorKey(), model.getQq());
    } else {
      values.putNull(MAgent_Table.qq.getCursorKey());
    }

    if (model.getRealname() != null) {
      values.put(MAgent_Table.realname.getCursorKey(), model.getRealname());
    } else {
      values.putNull(MAgent_Table.realname.getCursorKey());
    }

    if (model.getSignature() != null) {
      values.put(MAgent_Table.signature.getCursorKey(), model.getSignature());
    } else {
      values.putNull(MAgent_Table.signature.getCursorKey());
    }

    if (model.getStatus() != null) {
      values.put(MAgent_Table.status.getCursorKey(), model.getStatus());
    } else {
      values.putNull(MAgent_Table.status.getCursorKey());
    }

    if (model.getTelephone() != null) {
      values.put(MAgent_Table.telephone.getCursorKey(), model.getTelephone());
    } else {
      values.putNull(MAgent_Table.telephone.getCursorKey());
    }

    if (model.getWeixin() != null) {
      values.put(MAgent_Table.weixin.getCursorKey(), model.getWeixin());
    } else {
      values.putNull(MAgent_Table.weixin.getCursorKey());
    }

    // SQLite has no boolean type, so true is stored as 1 and false as 0. loadFromCursor reverses
    // this by comparing with 1.
    values.put(MAgent_Table.isLogin.getCursorKey(), model.getIsLogin() ? 1 : 0);

    values.put(MAgent_Table.is_online.getCursorKey(), model.getIs_online() ? 1 : 0);

    if (model.getDeleted_at() != null) {
      values.put(MAgent_Table.deleted_at.getCursorKey(), model.getDeleted_at());
    } else {
      values.putNull(MAgent_Table.deleted_at.getCursorKey());
    }

    if (model.getType() != null) {
      values.put(MAgent_Table.type.getCursorKey(), model.getType());
    } else {
      values.putNull(MAgent_Table.type.getCursorKey());
    }

  }

  @Override
  public final void bindToContentValues(ContentValues values, MAgent model) {
    // Updates reuse the insert mapping, so an update writes every column, including id, with the
    // same null handling.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, MAgent model,
      int start) {
    statement.bindLong(1 + start, model.getId());
    if (model.getAvatar() != null) {
      statement.bindString(2 + start, model.getAvatar());
    } else {
      // A null avatar binds SQL NULL into its slot rather than skipping the slot, which keeps the
      // later positions aligned.
      statement.bindNull(2 + start);
    }
    if (model.getCellphone() != null) {
      statement.bindString(3 + start, model.getCellphone());
    } else {
      statement.bindNull(3 + start);
    }
    if (model.getEmail() != null) {
      statement.bindString(4 + start, model.getEmail());
    } else {
      statement.bindNull(4 + start);
    }
    statement.bindLong(5 + start, model.getEnterprise_id());
    statement.bindLong(6 + start, model.getGroup_id());
    if (model.getNickname() != null) {
      statement.bindString(7 + start, model.getNickname());
    } else {
      statement.bindNull(7 + start);
    }
    if (model.getPrivilege() != null) {
      statement.bindString(8 + start, model.getPrivilege());
    } else {
      statement.bindNull(8 + start);
    }
    if (model.getPrivilege_range() != null) {
      statement.bindString(9 + start, model.getPrivilege_range());
    } else {
      statement.bindNull(9 + start);
    }
    if (model.getPublic_cellphone() != null) {
      statement.bindString(10 + start, model.getPublic_cellphone());
    } else {
      statement.bindNull(10 + start);
    }
    if (model.getPublic_email() != null) {
      statement.bindString(11 + start, model.getPublic_email());
    } else {
      statement.bindNull(11 + start);
    }
    if (model.getQq() != null) {
      statement.bindString(12 + start, model.getQq());
    } else {
      statement.bindNull(12 + start);
    }
    if (model.getRealname() != null) {
      statement.bindString(13 + start, model.getRealname());
    } else {
      statement.bindNull(13 + start);
    }
    if (model.getSignature() != null) {
      statement.bindString(14 + start, model.getSignature());
    } else {
      statement.bindNull(14 + start);
    }
    if (model.getStatus() != null) {
      statement.bindString(15 + start, model.getStatus());
    } else {
      statement.bindNull(15 + start);
    }
    if (model.getTelephone() != null) {
      statement.bindString(16 + start, model.getTelephone());
    } else {
      statement.bindNull(16 + start);
    }
    if (model.getWeixin() != null) {
      statement.bindString(17 + start, model.getWeixin());
    } else {
      statement.bindNull(17 + start);
    }
    // Same 1/0 encoding as in bindToInsertValues, bound as a long.
    statement.bindLong(18 + start, model.getIsLogin() ? 1L : 0L);
    statement.bindLong(19 + start, model.getIs_online() ? 1L : 0L);
    if (model.getDeleted_at() != null) {
      statement.bindString(20 + start, model.getDeleted_at());
    } else {
      statement.bindNull(20 + start);
    }
    if (model.getType() != null) {
      statement.bindString(21 + start, model.getType());
    } else {
      statement.bindNull(21 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, MAgent model) {
    // A start offset of 0 makes the slots line up exactly with the 21 placeholders of the insert
    // query.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    // This is a plain INSERT with no conflict clause, so inserting a model whose id already exists
    // violates the PRIMARY KEY(`id`) constraint instead of replacing the row.
    return "INSERT INTO `MAgent`(`id`,`avatar`,`cellphone`,`email`,`enterprise_id`,`group_id`,`nickname`,`privilege`,`privilege_range`,`public_cellphone`,`public_email`,`qq`,`realname`,`signature`,`status`,`telephone`,`weixin`,`isLogin`,`is_online`,`deleted_at`,`type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Same text as getInsertStatementQuery, so a compiled statement and a one-off insert write
    // identically.
    return "INSERT INTO `MAgent`(`id`,`avatar`,`cellphone`,`email`,`enterprise_id`,`group_id`,`nickname`,`privilege`,`privilege_range`,`public_cellphone`,`public_email`,`qq`,`realname`,`signature`,`status`,`telephone`,`weixin`,`isLogin`,`is_online`,`deleted_at`,`type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS leaves an already existing table untouched, so the column list here only takes
    // effect when the table is first created. Both booleans are INTEGER columns holding 1 or 0.
    return "CREATE TABLE IF NOT EXISTS `MAgent`(`id` INTEGER,`avatar` TEXT,`cellphone` TEXT,`email` TEXT,`enterprise_id` INTEGER,`group_id` INTEGER,`nickname` TEXT,`privilege` TEXT,`privilege_range` TEXT,`public_cellphone` TEXT,`public_email` TEXT,`qq` TEXT,`realname` TEXT,`signature` TEXT,`status` TEXT,`telephone` TEXT,`weixin` TEXT,`isLogin` INTEGER,`is_online` INTEGER,`deleted_at` TEXT,`type` TEXT, PRIMARY KEY(`id`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, MAgent model) {
    int index_id = cursor.getColumnIndex("id");
    if (index_id != -1 && !cursor.isNull(index_id)) {
      model.setId(cursor.getLong(index_id));
    } else {
      // A missing or NULL id reads back as 0. That id then identifies the model in
      // getPrimaryConditionClause.
      model.setId((long) 0);
    }
    int index_avatar = cursor.getColumnIndex("avatar");
    if (index_avatar != -1 && !cursor.isNull(index_avatar)) {
      model.setAvatar(cursor.getString(index_avatar));
    } else {
      model.setAvatar(null);
    }
    int index_cellphone = cursor.getColumnIndex("cellphone");
    if (index_cellphone != -1 && !cursor.isNull(index_cellphone)) {
      model.setCellphone(cursor.getString(index_cellphone));
    } else {
      model.setCellphone(null);
    }
    int index_email = cursor.getColumnIndex("email");
    if (index_email != -1 && !cursor.isNull(index_email)) {
      model.setEmail(cursor.getString(index_email));
    } else {
      model.setEmail(null);
    }
    int index_enterprise_id = cursor.getColumnIndex("enterprise_id");
    if (index_enterprise_id != -1 && !cursor.isNull(index_enterprise_id)) {
      model.setEnterprise_id(cursor.getInt(index_enterprise_id));
    } else {
      model.setEnterprise_id(0);
    }
    int index_group_id = cursor.getColumnIndex("group_id");
    if (index_group_id != -1 && !cursor.isNull(index_group_id)) {
      model.setGroup_id(cursor.getInt(index_group_id));
    } else {
      model.setGroup_id(0);
    }
    int index_nickname = cursor.getColumnIndex("nickname");
    if (index_nickname != -1 && !cursor.isNull(index_nickname)) {
      model.setNickname(cursor.getString(index_nickname));
    } else {
      model.setNickname(null);
    }
    int index_privilege = cursor.getColumnIndex("privilege");
    if (index_privilege != -1 && !cursor.isNull(index_privilege)) {
      model.setPrivilege(cursor.getString(index_privilege));
    } else {
      model.setPrivilege(null);
    }
    int index_privilege_range = cursor.getColumnIndex("privilege_range");
    if (index_privilege_range != -1 && !cursor.isNull(index_privilege_range)) {
      model.setPrivilege_range(cursor.getString(index_privilege_range));
    } else {
      model.setPrivilege_range(null);
    }
    int index_public_cellphone = cursor.getColumnIndex("public_cellphone");
    if (index_public_cellphone != -1 && !cursor.isNull(index_public_cellphone)) {
      model.setPublic_cellphone(cursor.getString(index_public_cellphone));
    } else {
      model.setPublic_cellphone(null);
    }
    int index_public_email = cursor.getColumnIndex("public_email");
    if (index_public_email != -1 && !cursor.isNull(index_public_email)) {
      model.setPublic_email(cursor.getString(index_public_email));
    } else {
      model.setPublic_email(null);
    }
    int index_qq = cursor.getColumnIndex("qq");
    if (index_qq != -1 && !cursor.isNull(index_qq)) {
      model.setQq(cursor.getString(index_qq));
    } else {
      model.setQq(null);
    }
    int index_realname = cursor.getColumnIndex("realname");
    if (index_realname != -1 && !cursor.isNull(index_realname)) {
      model.setRealname(cursor.getString(index_realname));
    } else {
      model.setRealname(null);
    }
    int index_signature = cursor.getColumnIndex("signature");
    if (index_signature != -1 && !cursor.isNull(index_signature)) {
      model.setSignature(cursor.getString(index_signature));
    } else {
      model.setSignature(null);
    }
    int index_status = cursor.getColumnIndex("status");
    if (index_status != -1 && !cursor.isNull(index_status)) {
      model.setStatus(cursor.getString(index_status));
    } else {
      model.setStatus(null);
    }
    int index_telephone = cursor.getColumnIndex("telephone");
    if (index_telephone != -1 && !cursor.isNull(index_telephone)) {
      model.setTelephone(cursor.getString(index_telephone));
    } else {
      model.setTelephone(null);
    }
    int index_weixin = cursor.getColumnIndex("weixin");
    if (index_weixin != -1 && !cursor.isNull(index_weixin)) {
      model.setWeixin(cursor.getString(index_weixin));
    } else {
      model.setWeixin(null);
    }
    int index_isLogin = cursor.getColumnIndex("isLogin");
    if (index_isLogin != -1 && !cursor.isNull(index_isLogin)) {
      // Only a stored value of exactly 1 reads as true; 0, or any other number such as 2, reads as
      // false.
      model.setIsLogin(cursor.getInt(index_isLogin) == 1);
    } else {
      model.setIsLogin(false);
    }
    int index_is_online = cursor.getColumnIndex("is_online");
    if (index_is_online != -1 && !cursor.isNull(index_is_online)) {
      model.setIs_online(cursor.getInt(index_is_online) == 1);
    } else {
      model.setIs_online(false);
    }
    int index_deleted_at = cursor.getColumnIndex("deleted_at");
    if (index_deleted_at != -1 && !cursor.isNull(index_deleted_at)) {
      model.setDeleted_at(cursor.getString(index_deleted_at));
    } else {
      model.setDeleted_at(null);
    }
    int index_type = cursor.getColumnIndex("type");
    if (index_type != -1 && !cursor.isNull(index_type)) {
      model.setType(cursor.getString(index_type));
    } else {
      model.setType(null);
    }
  }

  @Override
  public final boolean exists(MAgent model, DatabaseWrapper wrapper) {
    // Runs a COUNT over rows whose id equals the model's id, so the result depends only on the id
    // and not on the other fields.
    return new Select(Method.count()).from(MAgent.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(MAgent model) {
    // The clause holds a single equality on id, the table's only primary-key column; exists and
    // DBFlow's update and delete paths use it to locate the row.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(MAgent_Table.id.eq(model.getId()));
    return clause;
  }

  @Override
  public final MAgent newInstance() {
    // Returns a blank model from the no-argument constructor; loadFromCursor fills in every field
    // afterwards.
    return new MAgent();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Delegates name lookups to MAgent_Table, so this adapter and that table resolve column names
    // the same way.
    return MAgent_Table.getProperty(name);
  }
}
