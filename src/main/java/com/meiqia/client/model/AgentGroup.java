/*
 * Holds one agent group as the server sends it, stored as a DBFlow BaseModel row. The getters and
 * setters only read and write the fields. MQApplication keeps a list of these and finds one by id.
 */
package com.meiqia.client.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * 客服分组：a row of the `AgentGroup` table, as the server sends it.
 */
public class AgentGroup extends BaseModel {
    /**
     * The value that MQApplication.getAgentGroupById compares; it also matches MAgent group ids.
     */
    private int id;
    /**
     * Server time text kept as it is, not parsed; the same goes for last_updated.
     */
    private String created_on;
    private String enterprise_id;
    private String last_updated;
    private String name;
    private String token;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreated_on() {
        return created_on;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public String getEnterprise_id() {
        return enterprise_id;
    }

    public void setEnterprise_id(String enterprise_id) {
        this.enterprise_id = enterprise_id;
    }

    public String getLast_updated() {
        return last_updated;
    }

    public void setLast_updated(String last_updated) {
        this.last_updated = last_updated;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
