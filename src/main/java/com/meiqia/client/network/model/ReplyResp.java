/*
 * Id and creation time are read-only; created_on stays as server text.
 */
package com.meiqia.client.network.model;

/**
 * 回复留言的响应：新回复的 id 和创建时间
 */
public class ReplyResp {
    private long id;
    private String created_on;

    public long getId() {
        return id;
    }

    public String getCreated_on() {
        return created_on;
    }
}
