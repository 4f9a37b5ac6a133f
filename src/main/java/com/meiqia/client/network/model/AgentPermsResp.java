/*
 * Pairs an EnterprisePermsResp of permission lists with a ranges string, both plain fields with
 * getters and setters.
 */
package com.meiqia.client.network.model;

public class AgentPermsResp {

    private EnterprisePermsResp perms;
    /**
     * Kept as a raw String; nothing here parses it.
     */
    private String ranges;

    public EnterprisePermsResp getPerms() {
        return perms;
    }

    public String getRanges() {
        return ranges;
    }

    public void setRanges(String ranges) {
        this.ranges = ranges;
    }

    public void setPerms(EnterprisePermsResp perms) {
        this.perms = perms;
    }

}
