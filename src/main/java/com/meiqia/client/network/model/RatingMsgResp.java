/*
 * Read-only id and created_on text, carried as the msg of RatingResp.
 */
package com.meiqia.client.network.model;

/**
 * 邀请评价后生成的消息
 */
public class RatingMsgResp {
    private long id;
    private String created_on;

    public long getId() {
        return id;
    }

    public String getCreated_on() {
        return created_on;
    }
}
