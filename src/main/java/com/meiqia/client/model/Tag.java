package com.meiqia.client.model;

/**
 * 客户标签 (client_tags of the server); lists are shown in ascending rank.
 */
public class Tag {

    private int id;
    private String name;
    private int rank;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }
}
