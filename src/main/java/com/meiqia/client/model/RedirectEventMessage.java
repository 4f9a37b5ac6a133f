/*
 * MCMessage that only sets its type to 4 in the constructor.
 */
package com.meiqia.client.model;

public class RedirectEventMessage extends MCMessage {
    public RedirectEventMessage() {
        super();
        setType(0x4);
    }
}
