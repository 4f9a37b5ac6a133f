/*
 * Contract for the ticket detail screen. The presenter loads the timeline in pages, sends replies
 * and updates ticket fields. It also fetches the linked conversation, the enterprise ticket
 * attributes and the visitor info, with one view callback per result.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.model.Ticket;
import com.meiqia.client.model.TicketTimeLine;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.ui.BaseView;

import java.util.HashMap;
import java.util.List;

public interface TicketDetailPresenter extends BasePresenter {
    void getTicketTimeLine(String ticketId, int page, int p_timewhen);

    /**
     * The replyId passed here comes back in showReplySuccess or showSendError, letting the view
     * match each outcome to the reply that caused it.
     */
    void sendReply(String ticketId, ApiParams apiParams, long replyId);

    void getConversationById(String trackId);

    void getAttrs(String enter_id);

    void getTicketInfo(long ticketId);

    void updateTicketInfo(String apiPath, ApiParams apiParams, int type);

    void getVisitInfo(String browserId, String uid);

    interface View extends BaseView {
        void showTimeline(List<TicketTimeLine> ticketTimeLines);

        void showReplySuccess(TicketTimeLine ticketTimeLine, long replyId);

        void showSendError(long replyId);

        void showUpdateTicket(Ticket ticket);

        void showConversation(Conversation conversation);

        void showConversationError();

        void showAttrs(HashMap<String, String> enterPrise_ticketFields);

        void showUpdateSuccess(Ticket ticket, int oldStatus);

        void showVisitInfo(VisitInfo visitInfo);
    }
}
