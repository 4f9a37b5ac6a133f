/*
 * Contract for loading one conversation by its id. The view receives either the conversation or an
 * error callback.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.ui.BaseView;

public interface ConversationPresenter extends BasePresenter {
    void getConversationById(String cid);

    interface View extends BaseView {
        /**
         * 展示会话
         */
        void showConversation(Conversation conversation);

        void showConversationError();
    }
}
