package com.meiqia.client.model;

/**
 * Message row with an int type code (0 text, 3 agent online, 4 redirect, set by the subclasses).
 */
public class MCMessage extends MessageAdapterBase {

    private int type;

    public void setType(int type) {
        this.type = type;
    }
}
