/*
 * Groups permission items into seven separately named lists of PermItem, each with its own getter
 * and setter and no logic shared between them. A list that is never set stays null rather than
 * empty, so callers must check it before iterating.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.stroage.model.PermItem;

import java.util.List;

public class EnterprisePermsResp {

    /**
     * Each setter stores the reference it is given without copying the list.
     */
    private List<PermItem> access_config;

    private List<PermItem> bot_config;

    private List<PermItem> ent_info;

    private List<PermItem> history_conv;

    private List<PermItem> online_agent_config;

    private List<PermItem> visitor_and_conv;

    private List<PermItem> data_report;

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object.
     */
    public List<PermItem> getAccess_config() {
        return access_config;
    }

    public void setAccess_config(List<PermItem> access_config) {
        this.access_config = access_config;
    }

    public List<PermItem> getBot_config() {
        return bot_config;
    }

    public void setBot_config(List<PermItem> bot_config) {
        this.bot_config = bot_config;
    }

    public List<PermItem> getEnt_info() {
        return ent_info;
    }

    public void setEnt_info(List<PermItem> ent_info) {
        this.ent_info = ent_info;
    }

    public List<PermItem> getHistory_conv() {
        return history_conv;
    }

    public void setHistory_conv(List<PermItem> history_conv) {
        this.history_conv = history_conv;
    }

    public List<PermItem> getOnline_agent_config() {
        return online_agent_config;
    }

    public void setOnline_agent_config(List<PermItem> online_agent_config) {
        this.online_agent_config = online_agent_config;
    }

    public List<PermItem> getVisitor_and_conv() {
        return visitor_and_conv;
    }

    public void setVisitor_and_conv(List<PermItem> visitor_and_conv) {
        this.visitor_and_conv = visitor_and_conv;
    }

    public List<PermItem> getData_report() {
        return data_report;
    }

    public void setData_report(List<PermItem> data_report) {
        this.data_report = data_report;
    }
}
