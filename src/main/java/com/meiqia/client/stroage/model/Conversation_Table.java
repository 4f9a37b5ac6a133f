/*
 * Describes the columns of the Conversation table as typed query properties, for building queries
 * against that table. Each static field names one column of the Conversation model.
 * getAllColumnProperties lists all 27 of them in one fixed order. getProperty turns a column name,
 * quoted or not, back into its property object. PROPERTY_CONVERTER sends content-provider name
 * lookups through that same method, so both paths resolve names the same way.
 */
package com.meiqia.client.stroage.model;

import com.meiqia.client.model.VisitInfo;
import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class Conversation_Table {
  /**
   * Lets a BaseContentProvider map incoming column names to properties. It delegates to
   * getProperty, so an unknown name throws IllegalArgumentException here too.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String propertyName) {
      return com.meiqia.client.stroage.model.Conversation_Table.getProperty(propertyName);
    }
  };

  public static final IntProperty id = new IntProperty(Conversation.class, "id");

  public static final LongProperty agent_id = new LongProperty(Conversation.class, "agent_id");

  public static final IntProperty agent_msg_num = new IntProperty(Conversation.class, "agent_msg_num");

  public static final IntProperty assignee = new IntProperty(Conversation.class, "assignee");

  public static final IntProperty client_msg_num = new IntProperty(Conversation.class, "client_msg_num");

  public static final IntProperty converse_duration = new IntProperty(Conversation.class, "converse_duration");

  public static final Property<String> created_on = new Property<String>(Conversation.class, "created_on");

  public static final IntProperty enterprise_id = new IntProperty(Conversation.class, "enterprise_id");

  public static final IntProperty first_response_wait_time = new IntProperty(Conversation.class, "first_response_wait_time");

  public static final Property<Boolean> is_client_online = new Property<Boolean>(Conversation.class, "is_client_online");

  public static final Property<String> last_msg_content = new Property<String>(Conversation.class, "last_msg_content");

  public static final Property<String> last_msg_created_on = new Property<String>(Conversation.class, "last_msg_created_on");

  public static final Property<String> last_updated = new Property<String>(Conversation.class, "last_updated");

  public static final IntProperty msg_num = new IntProperty(Conversation.class, "msg_num");

  /**
   * Typed by TagList rather than a primitive, so conditions built on this property take TagList
   * values.
   */
  public static final Property<TagList> tags = new Property<TagList>(Conversation.class, "tags");

  public static final Property<String> title = new Property<String>(Conversation.class, "title");

  public static final Property<String> track_id = new Property<String>(Conversation.class, "track_id");

  public static final Property<String> type = new Property<String>(Conversation.class, "type");

  public static final Property<String> url = new Property<String>(Conversation.class, "url");

  public static final Property<String> visit_id = new Property<String>(Conversation.class, "visit_id");

  public static final Property<String> conv_url = new Property<String>(Conversation.class, "conv_url");

  public static final Property<String> conv_title = new Property<String>(Conversation.class, "conv_title");

  /**
   * Typed by VisitInfo, the client model class, so conditions built on this property take
   * VisitInfo values.
   */
  public static final Property<VisitInfo> visit_info = new Property<VisitInfo>(Conversation.class, "visit_info");

  /**
   * Unlike the other columns, this name is camel-cased, and lookups are case-sensitive:
   * getProperty matches "unreadCnt" but not "unreadcnt" or "unread_cnt".
   */
  public static final IntProperty unreadCnt = new IntProperty(Conversation.class, "unreadCnt");

  public static final Property<String> client_first_send_time = new Property<String>(Conversation.class, "client_first_send_time");

  public static final Property<String> ended_by = new Property<String>(Conversation.class, "ended_by");

  public static final Property<String> ended_on = new Property<String>(Conversation.class, "ended_on");

  /**
   * Builds a fresh array on every call, so a caller may reorder or change it without touching the
   * shared fields. The order here is the order in which a full projection lists the columns.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{id,agent_id,agent_msg_num,assignee,client_msg_num,converse_duration,created_on,enterprise_id,first_response_wait_time,is_client_online,last_msg_content,last_msg_created_on,last_updated,msg_num,tags,title,track_id,type,url,visit_id,conv_url,conv_title,visit_info,unreadCnt,client_first_send_time,ended_by,ended_on};
  }

  public static BaseProperty getProperty(String columnName) {
    // quoteIfNeeded adds backticks when the name lacks them, so both "title" and "`title`" reach
    // the case "`title`" below. The switch only ever sees quoted names.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`agent_id`": {
        return agent_id;
      }
      case "`agent_msg_num`": {
        return agent_msg_num;
      }
      case "`assignee`": {
        return assignee;
      }
      case "`client_msg_num`": {
        return client_msg_num;
      }
      case "`converse_duration`": {
        return converse_duration;
      }
      case "`created_on`": {
        return created_on;
      }
      case "`enterprise_id`": {
        return enterprise_id;
      }
      case "`first_response_wait_time`": {
        return first_response_wait_time;
      }
      case "`is_client_online`": {
        return is_client_online;
      }
      case "`last_msg_content`": {
        return last_msg_content;
      }
      case "`last_msg_created_on`": {
        return last_msg_created_on;
      }
      case "`last_updated`": {
        return last_updated;
      }
      case "`msg_num`": {
        return msg_num;
      }
      case "`tags`": {
        return tags;
      }
      case "`title`": {
        return title;
      }
      case "`track_id`": {
        return track_id;
      }
      case "`type`": {
        return type;
      }
      case "`url`": {
        return url;
      }
      case "`visit_id`": {
        return visit_id;
      }
      case "`conv_url`": {
        return conv_url;
      }
      case "`conv_title`": {
        return conv_title;
      }
      case "`visit_info`": {
        return visit_info;
      }
      case "`unreadCnt`": {
        return unreadCnt;
      }
      case "`client_first_send_time`": {
        return client_first_send_time;
      }
      case "`ended_by`": {
        return ended_by;
      }
      case "`ended_on`": {
        return ended_on;
      }
      // Reached by any name that is not one of the 27 columns, including a name in a different
      // letter case. The lookup fails loudly here rather than returning null.
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
