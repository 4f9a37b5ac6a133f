/*
 * Requests comment statistics and agent summary statistics for a date range and browser id, and
 * passes each result straight to the view. The two methods are independent: each builds its own
 * parameters, runs its call off the main thread and delivers the result on the main thread. Each
 * subscription ends with the fragment's destroy event. A failure in either one shows the same
 * network error text and nothing else.
 */
package com.meiqia.client.presenter.impl;

import com.meiqia.client.R;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.model.StatsAgentResp;
import com.meiqia.client.network.model.StatsCommentResp;
import com.meiqia.client.presenter.AbstractFragmentPresenter;
import com.meiqia.client.presenter.ReportPersonPresenter;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ReportPersonPresenterImpl extends AbstractFragmentPresenter implements ReportPersonPresenter {

    /**
     * Receives results and errors; set once in the constructor.
     */
    private View mView;

    public ReportPersonPresenterImpl(MeiqiaApi meiqiaApi, RxFragment fragment, View view) {
        super(meiqiaApi, fragment);
        this.mView = view;
    }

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

    /**
     * No-op; failures are handled inside each subscriber.
     */
    @Override
    public void onError(String message) {

    }

    @Override
    public void getCommentStats(String begin, String end, String browser_id) {
        ApiParams apiParams = new ApiParams();

        apiParams.put("begin", begin);
        apiParams.put("end", end);
        apiParams.put("browser_id", browser_id);

        // observeOn moves delivery to the main thread, so the view can be updated directly.
        // bindUntilEvent(DESTROY) drops the subscription once the fragment is destroyed.
        mMeiqiaApi.getCommentReport(apiParams)
            .compose(this.mFragment.bindUntilEvent(FragmentEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<StatsCommentResp>() {
                @Override
                public void call(StatsCommentResp statsCommentResp) {
                    // The stats object is passed to the view without conversion.
                    mView.showCommentStats(statsCommentResp.getStats());
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    mView.showError(mFragment.getString(R.string.error_net));
                }
            });
    }

    @Override
    public void getAgentStats(String begin, String end, String browser_id) {
        ApiParams apiParams = new ApiParams();

        apiParams.put("begin", begin);
        apiParams.put("end", end);
        apiParams.put("browser_id", browser_id);

        // This makes the same agents-report call with the same parameters as the conversation
        // report presenter.
        mMeiqiaApi.getAgentsReport(apiParams)
            .compose(this.mFragment.bindUntilEvent(FragmentEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<StatsAgentResp>() {
                @Override
                public void call(StatsAgentResp statsAgentResp) {
                    // Only the summary of the agent response reaches the view.
                    mView.showAgentStats(statsAgentResp.getSummary());
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    mView.showError(mFragment.getString(R.string.error_net));
                }
            });
    }
}
