package com.meiqia.client.model;

/**
 * 访客开始了会话, e.g. accepted an invitation (track id of the visitor).
 */
public class AcceptEvent {

    private String track_id;

    public AcceptEvent(String track_id) {
        this.track_id = track_id;
    }

    public String getTrack_id() {
        return track_id;
    }
}
