/*
 * One selectable value of a custom attribute: its display name, its stored value and a deleted
 * flag.
 */
package com.meiqia.client.network.model;

/**
 * 自定义字段的一个可选值
 */
public class CustomAttrsCheckResp {
    private String name;
    private String value;
    private boolean deleted;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
