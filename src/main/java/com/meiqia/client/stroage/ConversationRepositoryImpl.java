/*
 * Stores Conversation rows through DBFlow. saveConversationList replaces the whole table with the
 * given list, and getConversationList returns every stored row. saveConversation adds a single row
 * only when its id is not stored yet.
 */
package com.meiqia.client.stroage;

import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.Conversation_Table;
import com.meiqia.client.stroage.repository.ConversationRepository;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.List;

public class ConversationRepositoryImpl implements ConversationRepository {

    @Override
    public void saveConversationList(List<Conversation> conversationList) {
        // Clearing first makes the list the full content of the table; exists() then skips later
        // entries that share a key with one already inserted from the same list.
        Delete.table(Conversation.class);
        for (Conversation conversation : conversationList) {
            if (!conversation.exists()) {
                conversation.insert();
            }
        }
    }

    @Override
    public List<Conversation> getConversationList() {
        List<Conversation> conversations = SQLite.select()
                .from(Conversation.class)
                .queryList();
        return conversations;
    }

    @Override
    public void saveConversation(Conversation conversation) {
        // An existing row with the same id is left untouched rather than updated with the new
        // object.
        Conversation mConversation = SQLite.select()
                .from(Conversation.class)
                .where(Conversation_Table.id.eq(conversation.getId()))
                .querySingle();
        if (mConversation == null) {
            conversation.insert();
        }
    }

    @Override
    public Conversation getConversation() {
        return null;
    }
}
