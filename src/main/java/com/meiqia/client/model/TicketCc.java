/*
 * Serializable holder of two lists of Long ids, agent_groups and agents, each null until set. The
 * fixed serialVersionUID keeps its serialized form readable across compatible class changes.
 */
package com.meiqia.client.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TicketCc implements Serializable {
    private static final long serialVersionUID = 1842173418704971736L;
    private ArrayList<Long> agent_groups;
    private ArrayList<Long> agents;

    public ArrayList<Long> getAgent_groups() {
        return agent_groups;
    }

    public void setAgent_groups(ArrayList<Long> agent_groups) {
        this.agent_groups = agent_groups;
    }


    public ArrayList<Long> getAgents() {
        return agents;
    }

    public void setAgents(ArrayList<Long> agents) {
        this.agents = agents;
    }


}
