/*
 * Holds an agent and an agent group chosen together. Each is set on its own, and either may be
 * null.
 */
package com.meiqia.client.model;

import com.meiqia.client.stroage.model.MAgent;

public class SelectedAgentGroup {
    private MAgent agent;
    private AgentGroup group;

    public MAgent getAgent() {
        return agent;
    }

    public void setAgent(MAgent agent) {
        this.agent = agent;
    }

    public AgentGroup getGroup() {
        return group;
    }

    public void setGroup(AgentGroup group) {
        this.group = group;
    }
}
