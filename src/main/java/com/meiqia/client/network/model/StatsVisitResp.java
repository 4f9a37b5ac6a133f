/*
 * Holds stats as a list of String-to-Object maps, with only a getter.
 */
package com.meiqia.client.network.model;

import java.util.HashMap;
import java.util.List;

public class StatsVisitResp {
    private List<HashMap<String, Object>> stats;

    public List<HashMap<String, Object>> getStats() {
        return stats;
    }
}
