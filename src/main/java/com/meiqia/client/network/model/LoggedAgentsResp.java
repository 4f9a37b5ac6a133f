/*
 * Collects one MAgent, lists of admin and online MAgents, an Enterprise and an EnterprisePlan,
 * each in a private field with a getter and setter.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.model.Enterprise;
import com.meiqia.client.model.EnterprisePlan;
import com.meiqia.client.stroage.model.MAgent;

import java.util.ArrayList;

public class LoggedAgentsResp {

    /**
     * The ArrayList fields stay null until set, so an absent list is not the same as an empty one.
     */
    private ArrayList<MAgent> admin_agents;

    /**
     * A single agent kept apart from both lists; nothing here checks that it appears in either.
     */
    private MAgent agent;

    private Enterprise ent;

    private EnterprisePlan ent_plan;

    private ArrayList<MAgent> online_agents;

    public ArrayList<MAgent> getAdmin_agents() {
        return admin_agents;
    }

    public void setAdmin_agents(ArrayList<MAgent> admin_agents) {
        this.admin_agents = admin_agents;
    }

    public MAgent getAgent() {
        return agent;
    }

    public void setAgent(MAgent agent) {
        this.agent = agent;
    }

    public Enterprise getEnt() {
        return ent;
    }

    public void setEnt(Enterprise ent) {
        this.ent = ent;
    }

    public EnterprisePlan getEnt_plan() {
        return ent_plan;
    }

    public void setEnt_plan(EnterprisePlan ent_plan) {
        this.ent_plan = ent_plan;
    }

    public ArrayList<MAgent> getOnline_agents() {
        return online_agents;
    }

    public void setOnline_agents(ArrayList<MAgent> online_agents) {
        this.online_agents = online_agents;
    }

}
