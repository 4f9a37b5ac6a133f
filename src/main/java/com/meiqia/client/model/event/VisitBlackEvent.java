/*
 * Holds a track id and the isBlackAdd flag, both set in the constructor and changeable through
 * setters; the class has no other logic.
 */
package com.meiqia.client.model.event;

public class VisitBlackEvent {
    private String trackId;
    private boolean isBlackAdd;
    public VisitBlackEvent(String trackId, boolean isBlackAdd) {
        this.trackId = trackId;
        this.isBlackAdd = isBlackAdd;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public boolean isBlackAdd() {
        return isBlackAdd;
    }

    public void setBlackAdd(boolean blackAdd) {
        isBlackAdd = blackAdd;
    }
}
