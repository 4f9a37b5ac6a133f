/*
 * Declares storage operations for conversations: saving one or a list, reading back the saved
 * list, and reading the single current conversation.
 */
package com.meiqia.client.stroage.repository;

import com.meiqia.client.stroage.model.Conversation;

import java.util.List;

public interface ConversationRepository {
    /**
     * 保存会话
     */
    void saveConversation(Conversation conversation);

    /**
     * 保存会话列表
     */
    void saveConversationList(List<Conversation> conversations);

    /**
     * 获取会话列表
     */
    List<Conversation> getConversationList();

    /**
     * 获取当前会话
     */
    Conversation getConversation();
}
