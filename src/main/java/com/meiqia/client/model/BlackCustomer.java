package com.meiqia.client.model;

/**
 * 黑名单中的一个访客 (visit_blacklist of the server).
 */
public class BlackCustomer {

    private String track_id;

    public String getTrack_id() {
        return track_id;
    }
}
