/*
 * Holds stats as a list of String-keyed maps with untyped Object values, which callers must cast
 * when reading.
 */
package com.meiqia.client.network.model;

import java.util.HashMap;
import java.util.List;

public class StatsConversationResp {

    private List<HashMap<String, Object>> stats;

    public void setStats(List<HashMap<String, Object>> stats) {
        this.stats = stats;
    }

    public List<HashMap<String, Object>> getStats() {
        return stats;
    }
}
