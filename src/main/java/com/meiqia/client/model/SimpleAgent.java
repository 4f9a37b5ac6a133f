package com.meiqia.client.model;

/**
 * The agent of a rating count; id compares with MAgent ids.
 */
public class SimpleAgent {

    private long id;

    public long getId() {
        return id;
    }
}
