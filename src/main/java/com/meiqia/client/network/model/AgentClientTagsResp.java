/*
 * Holds a response's client tag list in a single public field with no accessors.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.model.Tag;

import java.util.List;

public class AgentClientTagsResp {
    public List<Tag> client_tags;
}
