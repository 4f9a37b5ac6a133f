/*
 * Wraps a list of AgentGroup entries in one private field, exposed through a getter and setter
 * that keep its snake_case name.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.model.AgentGroup;

import java.util.List;

public class AgentGroupsResp {

    private List<AgentGroup> agent_groups;

    public List<AgentGroup> getAgent_groups() {
        return agent_groups;
    }

    public void setAgent_groups(List<AgentGroup> agent_groups) {
        this.agent_groups = agent_groups;
    }
}
