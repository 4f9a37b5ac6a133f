/*
 * Groups conversations under one track_id in an ordered list. addConversation appends without
 * checking for duplicates, so a caller wanting unique entries checks isContain first. clear
 * empties the list but keeps track_id.
 */
package com.meiqia.client.model;

import com.meiqia.client.stroage.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ConversationWrap {

    private String track_id;

    private List<Conversation> conversationList = new ArrayList<>();

    public String getTrack_id() {
        return track_id;
    }

    public void setTrack_id(String track_id) {
        this.track_id = track_id;
    }

    /**
     * Returns the internal list itself, so changes made through it change this wrap.
     */
    public List<Conversation> getConversationList() {
        return conversationList;
    }

    public void addConversation(Conversation preAddConversation) {
        this.conversationList.add(preAddConversation);
    }

    /**
     * Linear scan using Conversation.equals, so what counts as the same conversation is decided by
     * that class.
     */
    public boolean isContain(Conversation preAddConversation) {
        for (Conversation conversation : conversationList) {
            if (conversation.equals(preAddConversation)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        conversationList.clear();
    }
}
