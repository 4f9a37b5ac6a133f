/*
 * Stores quick reply items through DBFlow. saveQuickReplies replaces every stored item with the
 * given list, and getQuickReplies returns all rows.
 */
package com.meiqia.client.stroage;

import com.meiqia.client.stroage.model.QuickReplyViewItem;
import com.meiqia.client.stroage.repository.QuickReplyItemRepository;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.List;

public class QuickReplyItemRepositoryImpl implements QuickReplyItemRepository {

    @Override
    public void saveQuickReplies(List<QuickReplyViewItem> items) {
        // Clearing first means an empty list removes all stored quick replies.
        Delete.table(QuickReplyViewItem.class);
        for (QuickReplyViewItem item : items) {
            item.insert();
        }
    }

    @Override
    public List<QuickReplyViewItem> getQuickReplies() {
        List<QuickReplyViewItem> list = SQLite.select()
                .from(QuickReplyViewItem.class)
                .queryList();
        return list;
    }
}
