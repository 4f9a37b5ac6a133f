package com.meiqia.client.model;

/**
 * A time range sent as JSON in the history search (ended_on={"gte":..,"lte":..}); both ends are
 * server time text, inclusive. The no-arg form sends no bounds.
 */
public class SearchTime {

    private String gte;
    private String lte;

    public SearchTime() {
    }

    public SearchTime(String gte, String lte) {
        this.gte = gte;
        this.lte = lte;
    }
}
