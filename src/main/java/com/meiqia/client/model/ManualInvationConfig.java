package com.meiqia.client.model;

/**
 * 手动邀请设置 (invitation_config.manual of the enterprise config): status "open" allows inviting;
 * rejectType "again" allows a new invitation rejectCountDown seconds after a visitor refused.
 */
public class ManualInvationConfig {

    private String status;
    private String rejectType;
    private int rejectCountDown;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRejectType() {
        return rejectType;
    }

    public void setRejectType(String rejectType) {
        this.rejectType = rejectType;
    }

    public int getRejectCountDown() {
        return rejectCountDown;
    }

    public void setRejectCountDown(int rejectCountDown) {
        this.rejectCountDown = rejectCountDown;
    }

    /**
     * Equal when all three settings match; a fetched config that differs from the held one is a
     * change.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ManualInvationConfig)) {
            return false;
        }
        ManualInvationConfig other = (ManualInvationConfig) o;
        return rejectCountDown == other.rejectCountDown
                && (status == null ? other.status == null : status.equals(other.status))
                && (rejectType == null ? other.rejectType == null : rejectType.equals(other.rejectType));
    }

    @Override
    public int hashCode() {
        int result = status == null ? 0 : status.hashCode();
        result = 31 * result + (rejectType == null ? 0 : rejectType.hashCode());
        return 31 * result + rejectCountDown;
    }
}
