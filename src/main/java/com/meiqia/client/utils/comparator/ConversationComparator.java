package com.meiqia.client.utils.comparator;

import com.meiqia.client.stroage.model.Conversation;

import java.util.Comparator;

/**
 * Orders the active and colleague conversation lists newest first by the time of their last message
 * (getLast_msg_created_on, epoch millis text; the start time when there is no message yet). For
 * example last messages at 200 and 100 compare as -1, so 200 comes first.
 */
public class ConversationComparator implements Comparator<Conversation> {

    @Override
    public int compare(Conversation lhs, Conversation rhs) {
        long lhsTime = Long.parseLong(lhs.getLast_msg_created_on());
        long rhsTime = Long.parseLong(rhs.getLast_msg_created_on());
        if (lhsTime < rhsTime) {
            return 1;
        }
        if (lhsTime > rhsTime) {
            return -1;
        }
        return 0;
    }
}
