package com.meiqia.client.model;

/**
 * 工单筛选条件. Null fields and an id of -1 mean "不限"; at most one of agentId and groupId is
 * set at a time.
 */
public class TicketFilter {

    private TimeDesc time;
    private TicketCategory category;
    // 显示的状态名, 如 "待分配"
    private String status;
    // 显示的渠道名, 如 "微信"
    private String source;
    private long agentId = -1;
    private long groupId = -1;

    public TimeDesc getTime() {
        return time;
    }

    public void setTime(TimeDesc time) {
        this.time = time;
    }

    public TicketCategory getCategory() {
        return category;
    }

    public void setCategory(TicketCategory category) {
        this.category = category;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}
