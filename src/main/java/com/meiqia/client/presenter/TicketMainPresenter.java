/*
 * Contract for the ticket home screen, fetching two counters: my tickets and tickets still needing
 * handling.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.ui.BaseView;

public interface TicketMainPresenter extends BasePresenter {
    void getMineCount();

    void getNeedHandleCount();

    interface View extends BaseView {
        void showMineCount(int count);

        void showNotHandleCount(int count);
    }
}
