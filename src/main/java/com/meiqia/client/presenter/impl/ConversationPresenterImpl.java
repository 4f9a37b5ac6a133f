/*
 * Loads a conversation by id and passes the outcome to the view. A non-null conversation goes to
 * showConversation; a null value or any error goes to showConversationError. The lifecycle hooks
 * and onError do nothing. The only state held here is the view; the API and the activity come from
 * the base presenter.
 */
package com.meiqia.client.presenter.impl;

import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.presenter.AbstractActivityPresenter;
import com.meiqia.client.presenter.ConversationPresenter;
import com.meiqia.client.stroage.model.Conversation;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Fetches a conversation the chat screen has no local copy of. The request is bound to the
 * activity's DESTROY event, runs on the io scheduler and answers on the main thread.
 */
public class ConversationPresenterImpl extends AbstractActivityPresenter implements ConversationPresenter {
    private View mView;

    public ConversationPresenterImpl(MeiqiaApi meiqiaApi, RxAppCompatActivity activity, View view) {
        super(meiqiaApi, activity);
        this.mView = view;
    }

    /**
     * Nothing to release here; a pending request is ended through the activity's DESTROY binding
     * instead.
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
    public void onError(String msg) {

    }

    /**
     * 根据id获取对话
     */
    @Override
    public void getConversationById(String cid) {
        // Because of the DESTROY binding, neither callback runs after the activity is destroyed,
        // so the view is never called on a dead screen.
        mMeiqiaApi.getConversationById(cid)
                .compose(mActivity.<Conversation>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Conversation>() {
                    @Override
                    public void call(Conversation conversation) {
                        // An empty reply body gives no conversation to show.
                        if (conversation == null) {
                            mView.showConversationError();
                        } else {
                            mView.showConversation(conversation);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Network and parsing failures end here as well, so the view gets the same
                        // error signal for a null body and for a failed request.
                        mView.showConversationError();
                    }
                });
    }
}
