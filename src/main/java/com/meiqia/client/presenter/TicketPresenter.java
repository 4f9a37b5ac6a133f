/*
 * Contract for ticket lists. Assigned, unresolved, copied and searched tickets are fetched by
 * page, and each page reaches the view with its page number and total. Categories and accessible
 * agents load through separate calls and callbacks.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.model.Ticket;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.network.params.TicketSearchParam;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.BaseView;

import java.util.List;

public interface TicketPresenter extends BasePresenter {
    void getAssignedTickets(int page, int count);

    void getNotResolvedTickets(int page, TicketSearchParam searchParam);

    void getCCTickets(int page, int count);

    void searchTickets(int page, TicketSearchParam searchParam);

    void getTicketCategories(int pageCount);

    void getAccessedAgents();

    interface View extends BaseView {
        void showTickets(int page, List<Ticket> tickets, int total);

        void showCategories(List<TicketCategory> categories);

        void showAccessedAgents(List<MAgent> agents);
    }
}
