/*
 * Holds a list of Conversation records and a total_count in public fields.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.stroage.model.Conversation;

import java.util.List;

public class ConversationAgentActiveResp {
    public List<Conversation> conversations;
    public int total_count;
}
