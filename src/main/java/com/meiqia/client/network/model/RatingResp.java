/*
 * Adds the generated message to the success flag and message from BaseResp.
 */
package com.meiqia.client.network.model;

/**
 * 邀请评价的响应
 */
public class RatingResp extends BaseResp {
    private RatingMsgResp msg;

    public RatingMsgResp getMsg() {
        return msg;
    }
}
