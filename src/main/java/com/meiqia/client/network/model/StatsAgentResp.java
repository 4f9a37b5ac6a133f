/*
 * Maps Long keys to StatsAgent entries in one summary HashMap with a getter and setter.
 */
package com.meiqia.client.network.model;

import java.util.HashMap;

public class StatsAgentResp {
    /**
     * Keys are Long objects, so a lookup with an int autoboxes to Integer and finds nothing.
     */
    private HashMap<Long, StatsAgent> summary;

    public HashMap<Long, StatsAgent> getSummary() {
        return summary;
    }

    public void setSummary(HashMap<Long, StatsAgent> summary) {
        this.summary = summary;
    }

}
