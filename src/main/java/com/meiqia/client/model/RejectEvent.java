package com.meiqia.client.model;

/**
 * 访客拒绝了邀请 (track id of the visitor).
 */
public class RejectEvent {

    private String track_id;

    public RejectEvent(String track_id) {
        this.track_id = track_id;
    }

    public String getTrack_id() {
        return track_id;
    }
}
