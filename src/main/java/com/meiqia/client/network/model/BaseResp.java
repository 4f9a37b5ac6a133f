/*
 * Common response shape holding a success flag and a message; RatingResp extends it.
 */
package com.meiqia.client.network.model;

/**
 * 通用响应：是否成功和提示信息
 */
public class BaseResp {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
