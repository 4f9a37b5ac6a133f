/*
 * Plain data holder for an enterprise plan record, with snake_case fields and matching getters and
 * setters. None of the setters check or convert values. Unset fields keep Java defaults: null for
 * the two time strings, 0 for the id and the numeric limits and codes, and false for valid.
 */
package com.meiqia.client.model;

public class EnterprisePlan {

    private String created_on;
    private String expiration_time;
    /**
     * id is a long, so values beyond the int range fit.
     */
    private long id;
    private int login_agent_limit;
    private int pay_agent_quantity;
    /**
     * plan and trial_status are stored as raw ints; this class defines no constants for their
     * values.
     */
    private int plan;
    private int trial_status;
    private boolean valid;
    private int visitor_limit;

    public String getCreated_on() {
        return created_on;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public String getExpiration_time() {
        return expiration_time;
    }

    public void setExpiration_time(String expiration_time) {
        this.expiration_time = expiration_time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getLogin_agent_limit() {
        return login_agent_limit;
    }

    public void setLogin_agent_limit(int login_agent_limit) {
        this.login_agent_limit = login_agent_limit;
    }

    public int getPay_agent_quantity() {
        return pay_agent_quantity;
    }

    public void setPay_agent_quantity(int pay_agent_quantity) {
        this.pay_agent_quantity = pay_agent_quantity;
    }

    public int getPlan() {
        return plan;
    }

    public void setPlan(int plan) {
        this.plan = plan;
    }

    public int getTrial_status() {
        return trial_status;
    }

    public void setTrial_status(int trial_status) {
        this.trial_status = trial_status;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getVisitor_limit() {
        return visitor_limit;
    }

    public void setVisitor_limit(int visitor_limit) {
        this.visitor_limit = visitor_limit;
    }
}
