package com.meiqia.client.model;

/**
 * 访客离线 (track id of the visitor).
 */
public class OfflineEvent {

    private String track_id;

    public OfflineEvent(String track_id) {
        this.track_id = track_id;
    }
}
