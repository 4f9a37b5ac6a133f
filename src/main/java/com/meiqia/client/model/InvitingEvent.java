package com.meiqia.client.model;

/**
 * 访客正在被邀请 (track id of the visitor).
 */
public class InvitingEvent {

    private String track_id;

    public InvitingEvent(String track_id) {
        this.track_id = track_id;
    }
}
