/*
 * Holds two lists of QuickReplyGroup, one in agent_quick_reply_group and one in
 * ent_quick_reply_group.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.model.QuickReplyGroup;

import java.util.List;

public class QuickReplyRes {
    private List<QuickReplyGroup> agent_quick_reply_group;
    private List<QuickReplyGroup> ent_quick_reply_group;

    /**
     * Accessor names use camelCase while the fields keep snake_case, so getAgentQuickReplyGroup
     * reads agent_quick_reply_group and getEntQuickReplyGroup reads ent_quick_reply_group.
     */
    public List<QuickReplyGroup> getAgentQuickReplyGroup() {
        return agent_quick_reply_group;
    }

    public void setAgentQuickReplyGroup(List<QuickReplyGroup> agent_quick_reply_group) {
        this.agent_quick_reply_group = agent_quick_reply_group;
    }

    public List<QuickReplyGroup> getEntQuickReplyGroup() {
        return ent_quick_reply_group;
    }

    public void setEntQuickReplyGroup(List<QuickReplyGroup> ent_quick_reply_group) {
        this.ent_quick_reply_group = ent_quick_reply_group;
    }
}
