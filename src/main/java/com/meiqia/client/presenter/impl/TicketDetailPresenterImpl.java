/*
 * Each public method makes one API call for the ticket screen and sends the result to a matching
 * view callback. Those calls cover the timeline, replies, the conversation, client attributes,
 * ticket details, ticket updates and visit info. Timeline, ticket and update failures become a
 * generic network error string; reply failures carry the placeholder id; conversation and
 * visit-info failures share showConversationError; attribute failures are only logged. No state is
 * kept besides the view, so callers match answers to requests through the ids and codes handed
 * back.
 */
package com.meiqia.client.presenter.impl;

import com.meiqia.client.R;
import com.meiqia.client.model.Ticket;
import com.meiqia.client.model.TicketTimeLine;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.network.model.TicketTimeLineResp;
import com.meiqia.client.presenter.AbstractActivityPresenter;
import com.meiqia.client.presenter.TicketDetailPresenter;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.utils.comparator.TicketTimeLineComparator;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.Collections;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Presenter behind the ticket detail screen. Every request is bound to the activity's DESTROY
 * event, runs on the io scheduler and delivers to the main thread.
 */
public class TicketDetailPresenterImpl extends AbstractActivityPresenter implements TicketDetailPresenter {
    private View mView;

    public TicketDetailPresenterImpl(MeiqiaApi meiqiaApi, RxAppCompatActivity activity, View view) {
        super(meiqiaApi, activity);
        this.mView = view;
    }

    /**
     * The lifecycle hooks and onError are empty; pending requests end through the DESTROY binding,
     * not here.
     */
    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void onError(String error) {

    }

    /**
     * 获取工单时间线
     */
    @Override
    public void getTicketTimeLine(String ticketId, int page, int perPage) {
        // page and perPage pass straight to the API, and the sort covers only the entries of this
        // page, not entries the view already holds.
        mMeiqiaApi.getTicketTimeLine(ticketId, page, perPage)
                .compose(mActivity.<TicketTimeLineResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketTimeLineResp>() {
                    @Override
                    public void call(TicketTimeLineResp ticketTimeLineResp) {
                        List<TicketTimeLine> timeLines = ticketTimeLineResp.getTimeline();
                        // Oldest first, so new replies go to the end of the list
                        Collections.sort(timeLines, new TicketTimeLineComparator());
                        // Collections.sort reorders the response's own list in place, and that
                        // same list goes to the view.
                        mView.showTimeline(timeLines);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The cause is dropped; the view sees only the generic network error
                        // string.
                        mView.showError(mActivity.getString(R.string.error_net));
                    }
                });
    }

    /**
     * 发送回复，replyId 是本地占位条目的 id
     */
    @Override
    public void sendReply(String ticketId, ApiParams apiParams, final long replyId) {
        // replyId is final so both callbacks can capture it and hand it back, letting the view
        // pair the answer with its placeholder entry.
        mMeiqiaApi.sendTicketReply(ticketId, apiParams)
                .compose(mActivity.<TicketTimeLine>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketTimeLine>() {
                    @Override
                    public void call(TicketTimeLine ticketTimeLine) {
                        mView.showReplySuccess(ticketTimeLine, replyId);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.showSendError(replyId);
                    }
                });
    }

    /**
     * Unlike ConversationPresenterImpl, there is no null check, so a null conversation reaches
     * showConversation unchecked.
     */
    @Override
    public void getConversationById(String convId) {
        mMeiqiaApi.getConversationById(convId)
                .compose(mActivity.<Conversation>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Conversation>() {
                    @Override
                    public void call(Conversation conversation) {
                        mView.showConversation(conversation);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.showConversationError();
                    }
                });
    }

    /**
     * 获取客户属性
     */
    @Override
    public void getAttrs(String trackId) {
        // The attributes arrive as an untyped object and are turned into a map by
        // MeiqiaEngine.jsonToHashMap before they reach the view.
        mMeiqiaApi.requestAttrs(trackId)
                .compose(mActivity.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        mView.showAttrs(MeiqiaEngine.jsonToHashMap(o));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Failures are only logged with their message and exception class; the
                        // view gets no callback and keeps the attributes it already shows.
                        Logger.e(throwable.getMessage() + " " + throwable.getClass().getSimpleName());
                    }
                });
    }

    /**
     * 获取工单详情
     */
    @Override
    public void getTicketInfo(long ticketId) {
        // The long id is sent as its decimal string, so 1024 becomes "1024".
        mMeiqiaApi.getTicketInfo(String.valueOf(ticketId))
                .compose(mActivity.<Ticket>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Ticket>() {
                    @Override
                    public void call(Ticket ticket) {
                        mView.showUpdateTicket(ticket);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.showError(mActivity.getString(R.string.error_net));
                    }
                });
    }

    /**
     * 修改工单（状态、分类、抄送、处理人），requestCode 原样交回 View
     */
    @Override
    public void updateTicketInfo(String ticketId, ApiParams apiParams, final int requestCode) {
        // requestCode is final so the success callback can return it, telling the view which
        // change the updated ticket answers; failures do not pass it, so the view cannot tell
        // which update failed.
        mMeiqiaApi.updateTicketInfo(ticketId, apiParams)
                .compose(mActivity.<Ticket>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Ticket>() {
                    @Override
                    public void call(Ticket ticket) {
                        mView.showUpdateSuccess(ticket, requestCode);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.showError(mActivity.getString(R.string.error_net));
                    }
                });
    }

    /**
     * 获取访客信息
     */
    @Override
    public void getVisitInfo(String visitId, String trackId) {
        mMeiqiaApi.getVisitInfoById(visitId, trackId)
                .compose(mActivity.<VisitInfo>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VisitInfo>() {
                    @Override
                    public void call(VisitInfo visitInfo) {
                        mView.showVisitInfo(visitInfo);
                    }
                }, new Action1<Throwable>() {
                    // This error callback is the same one getConversationById uses, so the view
                    // cannot tell which of the two requests failed.
                    @Override
                    public void call(Throwable throwable) {
                        // Without visit info the view builds its popup from the ticket alone
                        mView.showConversationError();
                    }
                });
    }
}
