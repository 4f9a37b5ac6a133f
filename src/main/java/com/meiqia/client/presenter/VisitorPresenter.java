/*
 * Contract for the visitor list: fetches a page of visitors and invites one with a message,
 * reporting the list or a successful invite to the view.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.ui.BaseView;

import java.util.List;

public interface VisitorPresenter extends BasePresenter {
    void getVisitors(final int timeWhen, int page, String uid, boolean simpleParse);

    void inviteVisitor(VisitInfo v, String message);

    interface View extends BaseView {
        void showVisitor(List<VisitInfo> v);

        void inviteSuccess();
    }
}
