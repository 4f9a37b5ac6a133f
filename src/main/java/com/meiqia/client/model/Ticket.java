/*
 * Serializable ticket record with string and numeric fields, plus constants for priority levels,
 * status values and source types. The constants are not enforced: status, channel and priority
 * accept any value. Unset fields keep Java defaults, except conv_id, which starts at -1.
 */
package com.meiqia.client.model;

import java.io.Serializable;
import java.util.HashMap;

public class Ticket implements Serializable {

    /**
     * Priority codes rise from 0 (low) to 3 (emergency). An unset priority is 0, which reads as
     * PRIORITY_LOW rather than PRIORITY_NONE.
     */
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_MID = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_EMERGENCY = 3;


    /**
     * -1 lies outside the 0 to 3 range of the real levels.
     */
    public static final int PRIORITY_NONE = -1;

    /**
     * Possible status values; setStatus accepts any string, so nothing here restricts status to
     * these.
     */
    public static final String STATUS_UNASSIGNED = "unassigned";
    public static final String STATUS_ASSIGNED = "assigned";
    public static final String STATUS_PROCESSING = "processing";
    public static final String STATUS_PROCESSED = "processed";
    public static final String STATUS_CLOSED = "closed";
    public static final String STATUS_REOPEN = "reopen";

    /**
     * Source type strings; no field of this class is checked against them.
     */
    public static final String FROM_TYPE_WEIXIN = "weixin";
    public static final String FROM_TYPE_WEIBO = "weibo";
    public static final String FROM_TYPE_SDK = "sdk";

    /**
     * A fixed serialVersionUID keeps serialized tickets readable after compatible class changes.
     * Changing it makes earlier serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -6030434006224627702L;


    private String assignee_id;
    private String author_id;
    private long category_id;
    /**
     * cc is typed Object, so Java serialization of a Ticket fails with NotSerializableException if
     * cc holds a value that is not Serializable.
     */
    private Object cc;
    private String channel;
    //客户在访期间的终端信息
    private HashMap<String, String> client_info;
    private String content;

    /**
     * Starts at -1 while the other numeric fields start at 0, so a ticket with no conversation id
     * set reports -1.
     */
    private long conv_id = -1;

    private String created_at;
    private String enterprise_id;
    private String group_id;
    private long id;
    private String status;
    private String title;
    private String track_id;
    private String updated_at;
    private String visit_id;
    private int priority;

    public String getAssignee_id() {
        return assignee_id;
    }

    public void setAssignee_id(String assignee_id) {
        this.assignee_id = assignee_id;
    }

    public String getAuthor_id() {
        return author_id;
    }

    public void setAuthor_id(String author_id) {
        this.author_id = author_id;
    }

    public long getCategory_id() {
        return category_id;
    }

    public void setCategory_id(long category_id) {
        this.category_id = category_id;
    }

    public Object getCc() {
        return cc;
    }

    public void setCc(Object cc) {
        this.cc = cc;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public HashMap<String, String> getClient_info() {
        return client_info;
    }

    /**
     * Stores the caller's map itself, not a copy.
     */
    public void setClient_info(HashMap<String, String> client_info) {
        this.client_info = client_info;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getConv_id() {
        return conv_id;
    }

    public void setConv_id(long conv_id) {
        this.conv_id = conv_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getEnterprise_id() {
        return enterprise_id;
    }

    public void setEnterprise_id(String enterprise_id) {
        this.enterprise_id = enterprise_id;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTrack_id() {
        return track_id;
    }

    public void setTrack_id(String track_id) {
        this.track_id = track_id;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(String visit_id) {
        this.visit_id = visit_id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
