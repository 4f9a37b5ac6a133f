/*
 * Names permission keys grouped by area: visitor and conversation handling, history conversations,
 * data reports and tickets. Two scope values, self and all, sit at the top level. Only constants
 * are declared here, with no logic.
 */
package com.meiqia.client.constant;

public final class PermissonConstatns {
    /**
     * Plain String literals, so these two can serve as case labels in a switch over a scope
     * string.
     */
    public final static String PRIVILEAGE_RANG_SELF = "self";
    public final static String PRIVILEAGE_RANG_ALL = "all";
    /**
     * 访客和会话权限常量
     */
    public final static class VisitorAndConv {
        public final static String ADD_DEL_CLIENT_TAG = "add_del_client_tag";//添加删除用户标签
        public final static String END_OTHERS_CONV = "end_others_conv";//结束其他客服会话
        public final static String REDIRECT_OTHERS_CONV = "redirect_others_conv";//重定向其他客服会话
        public final static String CHANGE_AGENT_ONLINE_STATUS = "change_agent_online_status";//改变客服在线或离开状态
        public final static String CONFIG_UNASSIGNED_TICKETS = "config_unassigned_tickets";//配置未接待
        public final static String ADD_DEL_CLIENT_BLACKLIST = "add_del_client_blacklist";//添加删除访客黑名单
        /**
         * The value says others while the field name says OTHER. Lookups go by the value.
         */
        public final static String ALLOW_OTHER_REDIRECT_MY_CONV = "allow_others_redirect_my_conv";//允许其他人重定向我的会话
        public final static String INVITE_VISITOR_TO_CHAT = "invite_visitor_to_chat";//邀请访客聊天
        public final static String ADD_DEL_CLIENT_CARD = "add_del_client_card";//添加删除用户卡片内容
    }

    /**
     * 历史会话权限常量
     */
    public final static class HistoryConv {
        public final static String SEE_OTHERS_HISTORY_CONV = "see_others_history_conv";//查看其他客服历史会话
        /**
         * Unlike its siblings, the field name is lower case, but it is still a constant and its
         * value equals its own name.
         */
        public final static String export_history_conv = "export_history_conv";//导出历史会话
    }

    /**
     * 数据报表权限常量
     */
    public final static class DataReport {
        public final static String SEE_DATA_REPORT = "see_data_report";//查看数据报表
        public final static String EXPORT_REPORT_DATA = "export_report_data";//导出报表数据
    }

    /**
     * 工单权限常量
     */
    public final static class TICKET {
        /**
         * Each value in this class starts with config_ticket_. CONFIG_UNASSIGNED_TICKETS in
         * VisitorAndConv starts with config_ but not config_ticket_.
         */
        public final static String CONFIG_TICKET_SETTING = "config_ticket_setting";//设置工单
        public final static String CONFIG_TICKET_CATEGORY = "config_ticket_category";//设置工单分类
        public final static String CONFIG_TICKET_RULE = "config_ticket_rule";//设置工单规则
    }
}
