/*
 * Gathers the fixed strings that the client shares across classes. These are event names passed
 * between components, field names for conversation, visitor, account and ticket records, action
 * names grouped in ACTION, reply field names grouped in Reply, and hour labels. The class holds no
 * state and no methods, so editing it only changes values. Each String field set from a literal is
 * a compile-time constant that the compiler copies into every class using it, so a changed value
 * takes effect only once those classes are rebuilt. The three Object-typed fields and the two
 * arrays are read at run time instead.
 */
package com.meiqia.client.constant;

/**
 * 定义关键字常量
 *
 */
public final class Constants {

    public static final int INIT_CONVERSATION_CNT = 5;
    public static final String EMPTY_STRING = "";

    public static final String KEY_APP_VERSION = "app_version";

    /**
     * Together with the three constants below this gives four network labels. A match by equals is
     * exact, case included, so a value of 2g would match none of them.
     */
    public static final String NETWORK_UNKNOWN = "unkonwn";
    public static final String NETWORK_2G = "2G";
    public static final String NETWORK_3G = "3G";
    public static final String NETWORK_4G = "4G";

    /**
     * 回传信息的关键字
     */
    public static final String EVENT_LOAD_ACTIVE_CONVERSATION = "event_load_active_conversation"; // 获取进行中会话
    /**
     * Differs from ACTION.CREATE_CONV_SUMMARY only by the event_ prefix, so the two never compare
     * equal.
     */
    public static final String EVENT_CREATE_CONV_SUMMARY = "event_create_conv_summary";
    public static final String VISITOR_LIST_UPDATE = "visitor_list_update"; // 刷新访客列表
    public static final String CUSTOMER_LIST_UPDATE = "customer_list_update"; // 更新在线客服/历史成员列表
    /**
     * Its value is CUSTOMER_LIST_UPDATE plus a _force suffix, so a startsWith test on the shorter
     * key would match both. Only equals keeps the two apart.
     */
    public static final String CUSTOMER_LIST_UPDATE_FORCE = "customer_list_update_force"; // 刷新在线客服/历史成员列表
    public static final String AGENTS_LIST_UPDATE = "agents_list_update"; // 更新客服列表
    /**
     * This field and the next two are declared as Object although each holds a String literal, so
     * they are not compile-time constants. They cannot be case labels in a switch over a String,
     * and they need a cast where a String is expected. Calling equals against a String with the
     * same characters still returns true.
     */
    public static final Object COLLEAGUE_LIST_FORCE_UPDATE = "colleague_list_update"; // 刷新所有同事
    public static final Object COLLEAGUE_LIST_LOAD_FAILED = "colleague_list_load_failed"; // 获取同事列表失败
    public static final Object EVENT_LOAD_COLLEAGUE_CONVERSATION = "event_load_colleague_conversation"; // 获取会话中同事的会话
    public static final String LEAVE_MESSAGE_LIST_UPDATE = "leave_message_list_update"; // 刷新留言列表
    public static final String TICKET_AUDIO_MESSAGE_UPDATE = "ticket_audio_message_update"; // 刷新工单语音消息
    public static final String DISCONNECT_SOCKET_IO = "disconnect_socket_io"; // 断开socket
    /**
     * Distinct from ACTION.KICK_OFF, whose value is agent_kicked; the two strings do not compare
     * equal.
     */
    public static final String KICK_OFF_MESSAGE = "kick_off_message";

    /**
     * Matching goes by the value, which is spelled differently from the field name. Anything that
     * produces or checks this event must use the value exactly as written here.
     */
    public static final String INVATION_CONFIG_CHANAGED = "invition_config_chanaged"; // 邀请配置修改
    public static final String VISITOR_INVITE_SUCCESS = "visitor_invite_success"; // 邀请成功
    public static final String VISITOR_INVITING_TIMER_OVER = "visitor_inviting_timer_over"; // 访客邀请计时结束
    public static final String UNREAD_MSG_NOTIFY_CHANGED = "unread_msg_notify_changed"; // 有紧急未读消息通知
    public static final String EVENT_UPDATE_CONVERSATION_ATTR = "event_update_conversation_attr"; // 更新客服端会话属性，比如 客服正在输入
    public static final String KEY_NAME = "name";

    public static final String HUAWEI_TOKEN_GENERATE = "huawei_token_generate";

    /**
     * 会话操作关键字
     */
    public static final String KEY_FROM_PUSH = "from_push";
    public static final String KEY_IS_CLIENT_ONLINE = "is_client_online";
    /**
     * Holds the same value as Reply.KEY_CONTENT_TYPE, so both read and write the same field.
     */
    public static final String KEY_CONTENT_TYPEL = "content_type";
    public static final String KEY_TYPE = "type";
    public static final String KEY_FROM = "from";
    /**
     * conversation_id here and conv_id in KEY_CONV_ID are different field names. A record keyed by
     * one is not found by a lookup with the other.
     */
    public static final String KEY_CONVERSION_ID = "conversation_id";
    public static final String KEY_TO = "to";
    public static final String KEY_ID = "id";
    public static final String KEY_TIME = "time";
    public static final String KEY_BODY = "body";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_MEDIA_URL = "media_url";
    public static final String KEY_CREATE_ON = "created_on";
    public static final String KEY_VISIT_ID = "visit_id";
    public static final String KEY_CLIENT_FIRST_SEND_TIME = "client_first_send_time";
    public static final String KEY_FIRST_RESPONSE_WAIT_TIME = "first_response_wait_time";
    public static final String KEY_AGENT_MSG_NUM = "agent_msg_num";
    public static final String KEY_CLIENT_MSG_NUM = "client_msg_num";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ENDED_BY = "ended_by";
    public static final String KEY_CONVERSE_DURATION = "converse_duration";
    public static final String KEY_APP_NAME = "app_name";
    public static final String KEY_SDK_VERSION = "sdk_version";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_CODE = "code";
    /**
     * enterprise_id and the ent_id of the next line are separate field names, so they are not
     * interchangeable in a lookup.
     */
    public static final String KEY_ENTERPRISE_ID = "enterprise_id";
    public static final String KEY_ENT_ID = "ent_id";
    public static final String KEY_CONV_ID = "conv_id";
    public static final String KEY_AGENT_ID = "agent_id";
    public static final String KEY_ASSIGNEE = "assignee";
    public static final String KEY_ENDED_ON = "ended_on";
    /**
     * The value is camelCase, unlike the underscore style of most keys here, as are KEY_HAS_LOGIN,
     * KEY_UNREAD_COUNT and KEY_CUSTOMIZED_ID. A lookup must keep that case exactly, because
     * isHistoryConversation and is_history_conversation are different keys.
     */
    public static final String KEY_IS_HISTORY_CONVERSION = "isHistoryConversation";
    public static final String KEY_STATUS_AGENT_ID = "status_agent_id";

    //自定义id
    public static final String KEY_CUSTOMIZED_ID = "customizedId";
    public static final String KEY_URL = "url";
    public static final String KEY_HTTP = "http";
    public static final String KEY_NEW_PASSWORD = "new_password";
    public static final String KEY_REPEAT_PASSWORD = "repeat_password";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_CAPTCHA_IMAGEL = "captcha_image_url";
    public static final String KEY_CAPTCHA_TOKEN = "captcha_token";
    public static final String KEY_HAS_LOGIN = "hasLogin";
    public static final String KEY_CAPTCHA_NEED = "captcha_needed";
    public static final String KEY_SUCCESS = "success";
    /**
     * Same value as KEY_EMAIL, so either field can be used where the string email is expected.
     */
    public static final String TYPE_EMAIL = "email";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_COLOR = "color";
    public static final String KEY_STREAMS = "streams";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_CITY = "city";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_STATUS_ON = "status_on";
    public static final String KEY_LAST_UPDATE = "last_updated";
    public static final String KEY_ACTION = "action";
    public static final String KEY_MSG = "msg";
    public static final String KEY_APP = "app";
    public static final String KEY_STATUS = "status";
    public static final String KEY_VISIT_CNT = "visit_cnt";
    public static final String KEY_VISIT_PAGE_CNT = "visit_page_cnt";
    public static final String KEY_VISIT_INFO = "visit_info";
    public static final String KEY_VISITOR_ID = "visitor_id";
    public static final String KEY_SOURCE_URL = "source_url";
    public static final String KEY_BROWSER_FAMILY = "browser_family";
    public static final String KEY_BROWSER_ID = "browser_id";
    public static final String KEY_BROWSER_VERSION = "browser_version";
    public static final String KEY_BROWSER_VERSION_STRING = "browser_version_string";
    public static final String KEY_DEVICE_BRAND = "device_brand";
    public static final String KEY_DEVICE_FAMILY = "device_family";
    public static final String KEY_DEVICE_MODEL = "device_model";
    public static final String KEY_FIRST_VISIT_PAGE_DOMAIN = "first_visit_page_domain";
    public static final String KEY_FIRST_VISIT_PAGE_URL = "first_visit_page_url";
    public static final String KEY_FIRST_VISIT_PAGE_SOURCE = "first_visit_page_source";
    public static final String KEY_FIRST_VISIT_PAGE_SOURCE_URL = "first_visit_page_source_url";
    public static final String KEY_FIRST_VISIT_PAGE_TITLE = "first_visit_page_title";
    public static final String KEY_FIRST_VISIT_PAGE_SOURCE_KEYWORD = "first_visit_page_source_keyword";
    public static final String KEY_IP = "ip";
    public static final String KEY_ISP = "isp";
    public static final String KEY_LAST_VISIT_ID = "last_visit_id";
    public static final String KEY_LAST_PAGE_DOMAIN = "last_visit_page_domain";
    public static final String KEY_LAST_PAGE_URL = "last_visit_page_url";
    public static final String KEY_LAST_PAGE_SOURCE = "last_visit_page_source";
    public static final String KEY_LAST_PAGE_SOURC_URL = "last_visit_page_source_url";
    public static final String KEY_LAST_PAGE_SOURC_TITLE = "last_visit_page_title";
    public static final String KEY_LAST_PAGE_SOURC_KEYWORDE = "last_visit_page_source_keyword";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_OS_CATRGORY = "os_category";
    public static final String KEY_OS_FAMILY = "os_family";
    public static final String KEY_OS_VERSION = "os_version";
    public static final String KEY_OS_VERSION_STRING = "os_version_string";
    public static final String KEY_RESIDENCE_TIME_SEC = "residence_time_sec";
    public static final String KEY_TAGS = "tags";
    public static final String KEY_UA_STRING = "ua_string";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TAG_ID = "tag_id";
    public static final String KEY_PROVINCE = "province";
    public static final String KEY_TEL = "tel";
    /**
     * The value is msg_num, which is separate from agent_msg_num and client_msg_num above. A
     * lookup by one of these keys never returns the others' data.
     */
    public static final String KEY_MSG_COUNT = "msg_num";
    public static final String KEY_UNREAD_COUNT = "unreadCnt";    // 未读消息数
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_LAST_MSG_CREATE_ON = "last_msg_created_on";
    public static final String KEY_LAST_MSG_CONTENT = "last_msg_content";
    public static final String KEY_TICKET_ID = "ticket_id";
    public static final String KEY_TRACK_ID = "track_id";

    /**
     * The trailing underscore is part of the value. Joining it in front of another string adds no
     * further separator, so joining it with abc gives mi_abc.
     */
    public static final String KEY_SDK_PUSH_PREF = "mi_";
    public static final String KEY_SDK_PUSH_ID = "sdk_push_id";
    public static final String KEY_ATTRS = "attrs";

    /**
     * 访客来源页面相关字段
     */
    public static final String KEY_FIRST_VISIT_PAGE_URL_BY_SESSION = "first_visit_page_url_by_session";
    /**
     * This group repeats the first-visit keys with a _by_session suffix, so each is a separate
     * field from KEY_FIRST_VISIT_PAGE_URL and its siblings.
     */
    public static final String KEY_FIRST_VISIT_PAGE_TITLE_BY_SESSION = "first_visit_page_title_by_session";
    public static final String KEY_FIRST_VISIT_PAGE_SOURCE_BY_SESSION = "first_visit_page_source_by_session";
    public static final String KEY_FIRST_VISIT_PAGE_KEYWORD_BY_SESSION = "first_visit_page_source_keyword_by_session";

    /**
     * 用于显示的小时文本，0 到 23 点，末尾再接一个 "00"
     */
    public static final String[] EIGHT_TIMEZON_HOURS_SHOW = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "00"};

    /**
     * Holds twenty-four labels whose index equals the hour, one fewer than
     * EIGHT_TIMEZON_HOURS_SHOW. For an hour h from 0 to 23, the show array gives both h and h+1,
     * so hour 23 yields 23 and then 00 from index 24. Index 24 in this array would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] EIGHT_TIMEZON_HOURS = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};

    /**
     * Each key here has the same value as the top-level key of similar name, for example
     * KEY_CONTENT_TYPE and KEY_CONTENT_TYPEL, so code may use either. The nesting only groups the
     * names.
     */
    public final static class Reply {

        public final static String KEY_TYPE = "type";
        public final static String KEY_CONTENT_TYPE = "content_type";
        public final static String KEY_TO = "to";
        public final static String KEY_BROWSER_ID = "browser_id";
        public final static String KEY_CONTENT = "content";
    }

    /**
     * Field names and values differ in places, for example INVITE_RATING is invite_evaluation and
     * VISIT_COME is visitor_come, so search by value when tracing an incoming string. MESSAGE
     * equals the top-level KEY_MESSAGE. Many values share a prefix such as agent_, client_ or
     * visit_, so only equals tells them apart.
     */
    public static class ACTION {
        public final static String INIT_CONV = "init_conv";
        public final static String CONNECT = "connect";
        public final static String OFFLINE = "offline";
        public final static String MESSAGE = "message";//私聊消息

        public final static String INVITE_RATING = "invite_evaluation";
        public final static String CLIENT_RATING = "client_evaluation";
        public final static String AGENT_UPDATE = "agent_update";
        public final static String AGENT_REDIRECT = "agent_redirect";

        public final static String VISIT_COME = "visitor_come";
        public final static String VISIT_REJECT_INVITE = "visit_reject_invite";
        public final static String VISIT_INVITING = "agent_visit_inviting";//主动邀请
        public final static String AGENT_CHANGE_NAME = "agent_change_name";
        public final static String AGENT_CHANGE_ATTR = "agent_change_attr";
        public final static String AGENT_CHANGE_CUSTOM_FIELD = "agent_change_custom_field";
        public final static String TIME_OUT_REDIRECT = "timeout_redirect";//用户超时重定向
        public static final String CLIENT_ADD_TAG = "client_add_tag";
        public static final String CLIENT_REMOVE_TAG = "client_remove_tag";
        public static final String CLIENT_TAG_CREATE = "client_tag_create";
        public static final String CLIENT_TAG_DELETE = "client_tag_delete";
        public static final String CLIENT_TAG_UPDATE = "client_tag_update";
        public final static String VISIT_BLACK_ADD = "visit_black_add";
        public final static String VISIT_BLACK_DEL = "visit_black_del";
        public final static String CREATE_CONV_SUMMARY = "create_conv_summary";
        public final static String UPDATE_PERMS = "update_perms";
        public final static String KICK_OFF = "agent_kicked"; //客服被踢下线
        ///////////////////////// 工单操作 /////////////////////////
        public final static String TICKET_REOPEN_TICKET = "reopen_ticket";// 重新打开工单
        /**
         * Ticket actions have no common prefix. reopen_ticket, create_ticket, update_ticket and
         * update_category do not start with ticket_, so a startsWith("ticket_") test would miss
         * them.
         */
        public final static String TICKET_CREATE_TICKET = "create_ticket";// 创建工单
        public final static String TICKET_UPDATE = "update_ticket";// 更新工单
        public final static String TICKET_REDIRECT = "ticket_redirect";// 工单转移
        public final static String TICKET_REPLY = "ticket_reply";// 工单回复
        public final static String TICKET_INRERNAL_REPLY = "ticket_inrernal_reply";// 工单内部回复
        public final static String TICKET_UPDATE_CATEGORY = "update_category";// 更新工单类别
        public final static String TICKET_STATUS_CHANGE = "ticket_status_change";// 工单状态更改
        /**
         * The three end_conv_ values differ only in their last word: client, agent or timeout. A
         * startsWith("end_conv_") check matches all three, while equals picks out one.
         */
        public final static String END_CONV_CLIENT = "end_conv_client"; //用户结束会话
        public final static String END_CONV_AGENT = "end_conv_agent"; //客服结束会话
        public final static String END_CONV_TIMEOUT = "end_conv_timeout"; //会话超时
    }

}
