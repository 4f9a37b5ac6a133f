/*
 * Fetches visit statistics for a date range and browser id and turns them into per-day lists for
 * the view. getVisitorStats issues one request on an IO thread. On the main thread it passes the
 * stats through parseVisitData to showVisitorStats, and any failure shows the network error
 * string. The subscription ends when the fragment is destroyed.
 */
package com.meiqia.client.presenter.impl;

import com.meiqia.client.R;
import com.meiqia.client.constant.Constants;
import com.meiqia.client.model.ReportVisitDay;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.network.model.StatsVisit;
import com.meiqia.client.network.model.StatsVisitResp;
import com.meiqia.client.presenter.AbstractFragmentPresenter;
import com.meiqia.client.presenter.ReportVisitorPresenter;
import com.meiqia.client.utils.GsonUtils;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ReportVisitorPresenterImpl extends AbstractFragmentPresenter implements ReportVisitorPresenter {

    /**
     * Receives results and errors; set once in the constructor.
     */
    private ReportVisitorPresenter.View mView;

    public ReportVisitorPresenterImpl(MeiqiaApi meiqiaApi, RxFragment fragment, View view) {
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
     * No-op; failures are handled in the subscriber's error action.
     */
    @Override
    public void onError(String message) {

    }

    @Override
    public void getVisitorStats(String begin, String end, String browser_id) {
        ApiParams apiParams = new ApiParams();

        apiParams.put("begin", begin);
        apiParams.put("end", end);
        apiParams.put("browser_id", browser_id);

        mMeiqiaApi.getVisitReport(apiParams)
            .compose(this.mFragment.bindUntilEvent(FragmentEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<StatsVisitResp>() {
                @Override
                public void call(StatsVisitResp statsVisitResp) {
                    // Parsing runs on the main thread, because observeOn moves delivery there
                    // before this callback runs.
                    mView.showVisitorStats(parseVisitData(statsVisitResp.getStats()));
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    mView.showError(mFragment.getString(R.string.error_net));
                }
            });
    }


    /**
     * Builds one ReportVisitDay per input map, in input order. For each day it reads the "date"
     * string, then for every suffix in Constants.EIGHT_TIMEZON_HOURS it parses the value under the
     * date-plus-suffix key as StatsVisit.
     */
    private List<ReportVisitDay> parseVisitData(List<HashMap<String, Object>> visitList) {
        int size = visitList.size();
        List<ReportVisitDay> dayList = new ArrayList<ReportVisitDay>();
        for (int i = 0; i < size; i++) {
            HashMap<String, Object> conversationMap = visitList.get(i);
            ReportVisitDay dayData = new ReportVisitDay();
            String curTime = (String) conversationMap.get("date");
            dayData.setTime(curTime);

            List<StatsVisit> visits = new ArrayList<StatsVisit>();
            for (String zeroHor : Constants.EIGHT_TIMEZON_HOURS) {
                // For example, date "d" with suffix "s" gives the key "ds".
                Object zeroObej = conversationMap.get(curTime + zeroHor);
                // Round-tripping through JSON lets Gson bind the loosely typed value to
                // StatsVisit.
                String jsonString = MeiqiaEngine.toJsonString(zeroObej);
                StatsVisit data = GsonUtils.fromJson(jsonString, StatsVisit.class);
                // Null parse results become empty StatsVisit objects, so every day has one entry
                // per suffix.
                if (data == null) {
                    data = new StatsVisit();
                }
                visits.add(data);
            }
            dayData.setVisitList(visits);
            dayList.add(dayData);
        }
        return dayList;
    }

}
