package com.meiqia.client.network.model;

/**
 * 自定义字段的一个可选值
 */
public class CustomAttrsCheckResp {
    private String value;
    private boolean deleted;

    public String getValue() {
        return value;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
