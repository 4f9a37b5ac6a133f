/*
 * Pairs a time label with its StatsConversation list for a conversation report. The setter keeps
 * the caller's list itself, and both fields are null until set.
 */
package com.meiqia.client.model;

import com.meiqia.client.network.model.StatsConversation;

import java.util.List;

public class ReportConversationDay {

    private List<StatsConversation> mConversationList;

    private String mTime;

    public List<StatsConversation> getConversationList() {
        return mConversationList;
    }

    public void setConversationList(List<StatsConversation> conversationHashMap) {
        mConversationList = conversationHashMap;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }
}
