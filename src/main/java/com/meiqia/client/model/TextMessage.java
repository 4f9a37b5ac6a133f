/*
 * MCMessage with type 0 and adapter type 2, the right-side text layout.
 */
package com.meiqia.client.model;

public class TextMessage extends MCMessage {
    public TextMessage() {
        super();
        setType(0x0);
        setAdapterType(MessageAdapterBase.TYPE_ADAPTER_MESSAGE_RIGHT);
    }
}
