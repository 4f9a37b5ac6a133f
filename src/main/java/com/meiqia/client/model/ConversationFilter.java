/*
 * Bundles conversation filter criteria: a list of agents, a time description and a list of tags.
 * Each field stays null until its setter runs. Setters keep the caller's list itself rather than a
 * copy, so later edits to that list show through the getters.
 */
package com.meiqia.client.model;

import com.meiqia.client.stroage.model.MAgent;

import java.util.ArrayList;

public class ConversationFilter {

    private ArrayList<MAgent> agents;

    private TimeDesc timeDesc;

    private ArrayList<Tag> tags;

    public ArrayList<MAgent> getAgents() {
        return agents;
    }

    public void setAgents(ArrayList<MAgent> agents) {
        this.agents = agents;
    }


    public TimeDesc getTimeDesc() {
        return timeDesc;
    }

    public void setTimeDesc(TimeDesc timeDesc) {
        this.timeDesc = timeDesc;
    }


    public ArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }


}
