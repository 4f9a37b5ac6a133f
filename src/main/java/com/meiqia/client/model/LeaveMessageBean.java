/*
 * Holds one leave-message ticket from the ticket list: ids, visitor track and visit, title, type,
 * URL, online flag, last message, times as text, and tags. Screens pass it to each other as a
 * Serializable extra. It has only getters, so its fields are set from the server data rather than
 * through methods.
 */
package com.meiqia.client.model;

import com.meiqia.client.stroage.model.TagList;

import java.io.Serializable;

/**
 * 留言 (one of the "tickets" of the leave-message list). Passed between screens as a Serializable
 * extra, so every field type stays serializable.
 */
public class LeaveMessageBean implements Serializable {

    /**
     * Fixed, so a serialized extra still reads back after the class changes in ways that keep the
     * fields compatible.
     */
    private static final long serialVersionUID = 4473590165741289356L;

    /**
     * Ticket id; agent_id below is a long, while this and enterprise_id are ints.
     */
    private int id;
    private long agent_id;
    private int enterprise_id;
    private String track_id;
    private String visit_id;
    /**
     * Nested visit data that is serialized together with the ticket.
     */
    private VisitInfo visit_info;
    private String title;
    private String type;
    private String url;
    /**
     * Whether the visitor was online when the list was fetched; it is not updated here afterwards.
     */
    private boolean is_client_online;
    private String last_msg_content;
    // 时间均为服务器时间文本
    private String created_on;
    private String closed_on;
    private String last_msg_created_on;
    private String last_updated;
    /**
     * Tags of the ticket; TagList is serialized along with the bean.
     */
    private TagList tags;

    public int getId() {
        return id;
    }

    public long getAgent_id() {
        return agent_id;
    }

    public int getEnterprise_id() {
        return enterprise_id;
    }

    public String getTrack_id() {
        return track_id;
    }

    public String getVisit_id() {
        return visit_id;
    }

    public VisitInfo getVisit_info() {
        return visit_info;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The getter keeps the field's name instead of a bean-style name.
     */
    public boolean is_client_online() {
        return is_client_online;
    }

    public String getLast_msg_content() {
        return last_msg_content;
    }

    public String getCreated_on() {
        return created_on;
    }

    public String getClosed_on() {
        return closed_on;
    }

    public String getLast_msg_created_on() {
        return last_msg_created_on;
    }

    public String getLast_updated() {
        return last_updated;
    }

    public TagList getTags() {
        return tags;
    }
}
