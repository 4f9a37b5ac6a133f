/*
 * Holds one conversation as a list item for the message adapter, with ids, timestamps, counters,
 * tags and visit info exposed through getters and setters. The no-argument constructor marks the
 * item with adapter type 11, and the second constructor copies its fields from a LeaveMessageBean;
 * both start with an empty message list. Time getters turn the stored date strings into
 * epoch-millisecond strings and fall back to the current time when a string is empty or yields no
 * Date. Two conversations count as equal when their track_id and id match.
 */
package com.meiqia.client.stroage.model;

import android.text.TextUtils;

import com.meiqia.client.model.LeaveMessageBean;
import com.meiqia.client.model.MMessage;
import com.meiqia.client.model.MessageAdapterBase;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Conversation extends MessageAdapterBase {

    public static final int NO_DATA = 0;

    private String type;
    private String title;
    private String url;


    private int id;
    private long agent_id;
    private boolean is_client_online;// 访客是否在线
    public String created_on;// 会话的开始时间
    public String ended_on;
    private int enterprise_id;
    private String last_msg_content;
    public String last_msg_created_on;
    private String last_updated;
    private TagList tags;
    private String track_id;
    private String visit_id;
    private VisitInfo visit_info;
    private String client_first_send_time;
    private String ended_by;
    private String conv_url;// 会话页面地址
    private String conv_title;// 会话页面标题
    private int msg_num;// 这一会话中消息的总数目
    private int agent_msg_num;// 客服消息总数
    private int client_msg_num;// 访客消息总数
    private int converse_duration;// 会话持续时间
    private int assignee;
    /**
     * Marked transient, so Java serialization and Gson with its default settings leave this value
     * out; it lives only in memory.
     */
    private transient int first_response_wait_time;// 首次回复等待

    public boolean has_summary;// 该会话是否已完成总结

    /**
     * Starts at zero in both constructors, and nothing in this class derives it from the message
     * list.
     */
    private int unreadCnt = 0;
    /**
     * Package-private and created empty by both constructors, so getMessageList returns a usable
     * list unless setMessageList was given null.
     */
    List<MMessage> messageList;


    public Conversation() {
        super();
        // 会话列表项的适配器类型
        setAdapterType(11);
        messageList = new ArrayList<>();
    }

    /**
     * Builds a list item from a leave-message record by copying the shared fields one by one; the
     * counters, ended fields, summary flag and adapter type are not copied and keep whatever
     * defaults the fields and base constructor give them.
     */
    public Conversation(LeaveMessageBean leaveMessageBean) {
        super();
        setAgent_id(leaveMessageBean.getAgent_id());
        setCreated_on(leaveMessageBean.getCreated_on());
        setEnterprise_id(leaveMessageBean.getEnterprise_id());
        setId(leaveMessageBean.getId());
        setIs_client_online(leaveMessageBean.is_client_online());
        setLast_msg_content(leaveMessageBean.getLast_msg_content());
        setLast_msg_created_on(leaveMessageBean.getLast_msg_created_on());
        setLast_updated(leaveMessageBean.getLast_updated());
        setTags(leaveMessageBean.getTags());
        setTitle(leaveMessageBean.getTitle());
        setTrack_id(leaveMessageBean.getTrack_id());
        setType(leaveMessageBean.getType());
        setUrl(leaveMessageBean.getUrl());
        setVisit_id(leaveMessageBean.getVisit_id());
        setVisit_info(leaveMessageBean.getVisit_info());
        messageList = new ArrayList<>();
    }

    public void setAgent_id(long agent_id) {
        this.agent_id = agent_id;
    }

    public long getAgent_id() {
        return agent_id;
    }

    public void setAgent_msg_num(int agent_msg_num) {
        this.agent_msg_num = agent_msg_num;
    }

    public int getAgent_msg_num() {
        return agent_msg_num;
    }

    public void setAssignee(int assignee) {
        this.assignee = assignee;
    }

    public int getAssignee() {
        return assignee;
    }

    public void setClient_first_send_time(String client_first_send_time) {
        this.client_first_send_time = client_first_send_time;
    }

    public String getClient_first_send_time() {
        return client_first_send_time;
    }

    public void setClient_msg_num(int client_msg_num) {
        this.client_msg_num = client_msg_num;
    }

    public int getClient_msg_num() {
        return client_msg_num;
    }

    public void setConverse_duration(int converse_duration) {
        this.converse_duration = converse_duration;
    }

    public int getConverse_duration() {
        return converse_duration;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    /**
     * Returns the start time as epoch milliseconds in decimal text: an empty created_on, or one
     * that TimeUtils turns into no Date, yields the current time, so callers never get null or
     * empty text. For example, a created_on that parses to a Date whose getTime() is 1000 returns
     * "1000".
     */
    public String getCreated_on() {
        if (TextUtils.isEmpty(created_on)) {
            return "" + System.currentTimeMillis();
        } else {
            Date date = TimeUtils.getDateFromString(created_on);
            return "" + (date == null ? System.currentTimeMillis() : date.getTime());
        }
    }


    public void setEnded_by(String ended_by) {
        this.ended_by = ended_by;
    }

    public String getEnded_by() {
        return ended_by;
    }

    public void setEnded_on(String ended_on) {
        this.ended_on = ended_on;
    }

    /**
     * Uses the same conversion as getCreated_on on ended_on, so a conversation with no end time
     * still reports the current time as its end.
     */
    public String getEnded_on() {
        if (TextUtils.isEmpty(ended_on)) {
            return "" + System.currentTimeMillis();
        } else {
            Date date = TimeUtils.getDateFromString(ended_on);
            return "" + (date == null ? System.currentTimeMillis() : date.getTime());
        }

    }

    public void setEnterprise_id(int enterprise_id) {
        this.enterprise_id = enterprise_id;
    }

    public int getEnterprise_id() {
        return enterprise_id;
    }

    public void setFirst_response_wait_time(int first_response_wait_time) {
        this.first_response_wait_time = first_response_wait_time;
    }

    public int getFirst_response_wait_time() {
        return first_response_wait_time;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setIs_client_online(boolean is_client_online) {
        this.is_client_online = is_client_online;
    }

    public boolean getIs_client_online() {
        return is_client_online;
    }

    public void setLast_msg_content(String last_msg_content) {
        this.last_msg_content = last_msg_content;
    }

    public String getLast_msg_content() {
        return last_msg_content;
    }

    public void setLast_msg_created_on(String last_msg_created_on) {
        this.last_msg_created_on = last_msg_created_on;
    }

    public String getConv_url() {
        return conv_url;
    }

    public void setConv_url(String conv_url) {
        this.conv_url = conv_url;
    }

    public String getConv_title() {
        return conv_title;
    }

    public void setConv_title(String conv_title) {
        this.conv_title = conv_title;
    }

    /**
     * Behaves exactly like getLast_msg_created_on despite its name, and the result is never null.
     */
    public String getLast_msg_created_on_may_null() {
        // When no last-message time is set, the start time is copied into the field itself, so
        // this getter changes state; later calls and direct reads of the public field then see the
        // created_on value.
        if (TextUtils.isEmpty(last_msg_created_on)) {
            last_msg_created_on = created_on;
        }
        // If created_on was empty too, or the text gives no Date, the current time is returned
        // instead.
        Date date = TimeUtils.getDateFromString(last_msg_created_on);
        return "" + (date == null ? System.currentTimeMillis() : date.getTime());
    }

    public String getLast_msg_created_on() {
        if (TextUtils.isEmpty(last_msg_created_on)) {
            last_msg_created_on = created_on;
        }
        Date date = TimeUtils.getDateFromString(last_msg_created_on);
        return "" + (date == null ? System.currentTimeMillis() : date.getTime());
    }

    public void setLast_updated(String last_updated) {
        this.last_updated = last_updated;
    }

    public String getLast_updated() {
        return last_updated;
    }

    public void setMsg_num(int msg_num) {
        this.msg_num = msg_num;
    }

    public int getMsg_num() {
        return msg_num;
    }

    public void setTrack_id(String track_id) {
        this.track_id = track_id;
    }

    public String getTrack_id() {
        return track_id;
    }

    public void setVisit_id(String visit_id) {
        this.visit_id = visit_id;
    }

    public String getVisit_id() {
        return visit_id;
    }

    public VisitInfo getVisit_info() {
        return visit_info;
    }

    public void setVisit_info(VisitInfo visit_info) {
        this.visit_info = visit_info;
    }

    public int getUnreadCnt() {
        return unreadCnt;
    }

    public void setUnreadCnt(int unreadCnt) {
        this.unreadCnt = unreadCnt;
    }

    public List<MMessage> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<MMessage> messageList) {
        this.messageList = messageList;
    }

    /**
     * Returns the same field as getIs_client_online under a boolean-style name.
     */
    public boolean is_client_online() {
        return is_client_online;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getHas_summary() {
        return has_summary;
    }

    public void setHas_summary(boolean has_summary) {
        this.has_summary = has_summary;
    }

    /**
     * Equal only when both track_id and id match. Returns false when obj is not a Conversation
     * or this object's track_id is null.
     */
    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so an instance of a subclass can compare equal to a plain Conversation
        // that has the same track_id and id.
        if (obj instanceof Conversation) {
            Conversation otherConversation = (Conversation) obj;
            if (track_id != null && track_id.equals(otherConversation.getTrack_id()) && id == otherConversation.getId()) {
                return true;
            }
        }
        return false;
    }

    public TagList getTags() {
        return tags;
    }

    public void setTags(TagList tags) {
        this.tags = tags;
    }

    /**
     * Groups four int codes under one name; as plain ints, nothing ties a passed value to this
     * set, and 3 is not among them.
     */
    public static class Info {
        public static final int CLIENT_INFO = 1;
        public static final int PERSONAL_INFO = 2;
        public static final int METADATA_INFO = 4;
        public static final int ACCESS_INFO = 5;
    }
}
