package com.meiqia.client.model;

/**
 * 访客正在输入: the text typed so far and the visitor's track id (fromId). Not an MMessage, so it
 * never reaches the screens' message handlers.
 */
public class InputtingMessage {

    private String content;
    private String fromId;

    public String getContent() {
        return content;
    }

    public String getFromId() {
        return fromId;
    }
}
