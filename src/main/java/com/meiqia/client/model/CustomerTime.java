/*
 * Conversation subclass used as a time separator row: the constructor sets adapter type
 * TYPE_ADAPTER_TIME_MID (9), and time carries the label text.
 */
package com.meiqia.client.model;

import com.meiqia.client.stroage.model.Conversation;

/**
 * 产生一个用于时间分隔的对象 用于填充 ListView的 Component
 */
public class CustomerTime extends Conversation {

    private String time;

    public CustomerTime() {
        setAdapterType(MessageAdapterBase.TYPE_ADAPTER_TIME_MID);
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
