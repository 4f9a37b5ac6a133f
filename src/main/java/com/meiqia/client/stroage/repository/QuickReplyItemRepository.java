/*
 * Declares storage for quick-reply view items: saving a list of them and reading the saved list
 * back.
 */
package com.meiqia.client.stroage.repository;

import com.meiqia.client.stroage.model.QuickReplyViewItem;

import java.util.List;

public interface QuickReplyItemRepository {
    /**
     * 保存快捷回复
     */
    void saveQuickReplies(List<QuickReplyViewItem> quickReplies);

    /**
     * 获取快捷回复
     */
    List<QuickReplyViewItem> getQuickReplies();
}
