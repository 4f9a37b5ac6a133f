/*
 * Holds stats as a list of maps from String keys to lists of StatsComment, with only a getter.
 */
package com.meiqia.client.network.model;

import java.util.HashMap;
import java.util.List;

public class StatsCommentResp {
    private List<HashMap<String, List<StatsComment>>> stats;

    public List<HashMap<String, List<StatsComment>>> getStats() {
        return stats;
    }
}
