package com.meiqia.client.model;

/**
 * 消息列表中的时间分隔行, the message-list counterpart of CustomerTime. created_on is the time of
 * the message it stands before, so it sorts with the messages.
 */
public class TimeMessage extends MMessage {

    private String time;

    public TimeMessage() {
        super();
        setAdapterType(TYPE_ADAPTER_TIME_MID);
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
