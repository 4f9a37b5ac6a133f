/*
 * Holds one SimpleAgent with conversation, good, medium and bad counts; there are getters but no
 * setters.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.model.SimpleAgent;

public class StatsComment {
    private SimpleAgent agent;
    /**
     * The three rating counts are separate ints; nothing here requires them to sum to conv_cnt.
     */
    private int bad_cnt;
    private int conv_cnt;
    private int good_cnt;
    private int medium_cnt;

    public SimpleAgent getAgent() {
        return agent;
    }

    public int getBad_cnt() {
        return bad_cnt;
    }

    public int getConv_cnt() {
        return conv_cnt;
    }

    public int getGood_cnt() {
        return good_cnt;
    }

    public int getMedium_cnt() {
        return medium_cnt;
    }
}
