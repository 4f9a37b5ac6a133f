/*
 * Extends BaseResp with an alias string, which setAudience writes and getAlias reads.
 */
package com.meiqia.client.network.model;

public class AudienceResp extends BaseResp {
    private String alias;

    public String getAlias() {
        return alias;
    }

    public void setAudience(String alias) {
        this.alias = alias;
    }
}
