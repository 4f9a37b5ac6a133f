/*
 * Fragment-backed presenter that requests comment statistics for a begin, an end and a browser id.
 * The call runs on the io scheduler, delivers on the main thread and stops once the fragment is
 * destroyed. The response's stats list is passed to the view unchanged, and any failure shows the
 * shared error_net string. The lifecycle and onError hooks do nothing.
 */
package com.meiqia.client.presenter.impl;

import com.meiqia.client.R;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.model.StatsCommentResp;
import com.meiqia.client.presenter.AbstractFragmentPresenter;
import com.meiqia.client.presenter.ReportCommentPresenter;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ReportCommentPresenterImpl extends AbstractFragmentPresenter implements ReportCommentPresenter {

    private View mView;

    public ReportCommentPresenterImpl(MeiqiaApi meiqiaApi, RxFragment fragment, View view) {
        super(meiqiaApi, fragment);
        mView = view;
    }

    /**
     * These hooks are empty; the request's lifetime is governed only by the DESTROY binding in
     * getCommentStats.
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

    @Override
    public void getCommentStats(String begin, String end, String browser_id) {
        // The three values go into the request exactly as given; the presenter does no date
        // parsing or range check.
        ApiParams rq = new ApiParams();
        rq.put("begin", begin);
        rq.put("end", end);
        rq.put("browser_id", browser_id);

        mMeiqiaApi.getCommentReport(rq)
                .compose(mFragment.<StatsCommentResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StatsCommentResp>() {
                    @Override
                    public void call(StatsCommentResp response) {
                        // The stats are handed over without filtering, so an empty list reaches
                        // the view as is. No progress indicator is shown or hidden around this
                        // call.
                        mView.showCommentStats(response.getStats());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The same error_net text is shown for any failure in the stream, whether
                        // it happens in the network call or in decoding the response.
                        mView.showError(mFragment.getString(R.string.error_net));
                    }
                });
    }
}
