/*
 * Text message with content type "text" and adapter type 2, the right-side layout.
 */
package com.meiqia.client.model;

public class MTextMessage extends MMessage {

    public MTextMessage() {
        super();
        setContent_type("text");
        setAdapterType(TYPE_ADAPTER_MESSAGE_RIGHT);
    }
}
