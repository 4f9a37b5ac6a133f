/*
 * MCMessage that only sets its type to 3 in the constructor.
 */
package com.meiqia.client.model;

public class OnlineEventMessage extends MCMessage {
    public OnlineEventMessage() {
        super();
        setType(0x3);
    }
}
