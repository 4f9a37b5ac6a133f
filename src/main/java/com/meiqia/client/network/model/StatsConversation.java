/*
 * Holds conversation, effective conversation and message counts as ints, each with a getter and
 * setter.
 */
package com.meiqia.client.network.model;

public class StatsConversation {
    private int conv_cnt;
    /**
     * Stored independently of conv_cnt; no check keeps it at or below that count.
     */
    private int effect_conv_cnt;
    private int msg_cnt;

    public int getConv_cnt() {
        return conv_cnt;
    }

    public void setConv_cnt(int conv_cnt) {
        this.conv_cnt = conv_cnt;
    }

    public int getEffect_conv_cnt() {
        return effect_conv_cnt;
    }

    public void setEffect_conv_cnt(int effect_conv_cnt) {
        this.effect_conv_cnt = effect_conv_cnt;
    }

    public int getMsg_cnt() {
        return msg_cnt;
    }

    public void setMsg_cnt(int msg_cnt) {
        this.msg_cnt = msg_cnt;
    }
}
