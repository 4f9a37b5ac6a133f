/*
 * Holds one conversation summary: the conversation, the agent, the summary text, the tag ids and
 * the update time. Only content and tag_ids can be set after loading.
 */
package com.meiqia.client.model;

/**
 * 会话小结 (one of the "summaries" of a batch request).
 */
public class ConversationSummary {

    private int conv_id;
    private long agent_id;
    private String content;
    /**
     * The getter returns this same array, so changes made by callers change the summary.
     */
    private int[] tag_ids;
    private String updated_at;

    public int getConv_id() {
        return conv_id;
    }

    public long getAgent_id() {
        return agent_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int[] getTag_ids() {
        return tag_ids;
    }

    public void setTag_ids(int[] tag_ids) {
        this.tag_ids = tag_ids;
    }

    public String getUpdated_at() {
        return updated_at;
    }
}
