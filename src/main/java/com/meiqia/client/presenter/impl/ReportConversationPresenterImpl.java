/*
 * Loads conversation, visit and agent-summary statistics for a date range and browser id, and
 * passes them to the view. getConvAndVisitorStats starts two requests in parallel and stores each
 * raw list in a field. Once both lists from the same round are present, it converts them with
 * parseConversationData and parseVisitData and hands both to the view in one call. mRequestId ties
 * each response to the round that issued it, so a newer call discards the results of an older one.
 * All callbacks run on the Android main thread and stop when the fragment is destroyed.
 */
package com.meiqia.client.presenter.impl;

import com.meiqia.client.R;
import com.meiqia.client.constant.Constants;
import com.meiqia.client.model.ReportConversationDay;
import com.meiqia.client.model.ReportVisitDay;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.network.model.StatsAgentResp;
import com.meiqia.client.network.model.StatsConversation;
import com.meiqia.client.network.model.StatsConversationResp;
import com.meiqia.client.network.model.StatsVisit;
import com.meiqia.client.network.model.StatsVisitResp;
import com.meiqia.client.presenter.AbstractFragmentPresenter;
import com.meiqia.client.presenter.ReportConversationPresenter;
import com.meiqia.client.utils.GsonUtils;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ReportConversationPresenterImpl extends AbstractFragmentPresenter implements
    ReportConversationPresenter {

  /**
   * Receives results and error text; set once in the constructor.
   */
  private ReportConversationPresenter.View mView;
  /**
   * Raw per-day conversation list for the current round. It stays null until that response
   * arrives, which is how the visit callback knows whether both halves are ready.
   */
  private List<HashMap<String, Object>> mConverionStats;
  /**
   * Raw per-day visit list for the current round; the conversation callback checks it for null the
   * same way.
   */
  private List<HashMap<String, Object>> mVisitStats;
  /**
   * Number of the latest getConvAndVisitorStats call; responses from earlier calls are ignored.
   */
  private int mRequestId;

  public ReportConversationPresenterImpl(MeiqiaApi meiqiaApi, RxFragment fragment, View view) {
    super(meiqiaApi, fragment);
    this.mView = view;
  }

  /**
   * No-op; subscriptions end through bindUntilEvent rather than through these lifecycle hooks.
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
  public void getConvAndVisitorStats(String begin, String end, String browser_id) {
    // Clearing both lists first keeps a list from an earlier round from being paired with a fresh
    // one.
    mConverionStats = null;
    mVisitStats = null;
    // The new number is captured as a final local so each callback can compare it with the latest
    // value. Example: two quick calls leave mRequestId at 2, so late responses from round 1 stop
    // at the guard.
    final int requestId = ++mRequestId;
    ApiParams apiParams = new ApiParams();

    apiParams.put("begin", begin);
    apiParams.put("end", end);
    apiParams.put("browser_id", browser_id);

    // Both requests run in parallel; whichever finishes last shows the combined result
    mMeiqiaApi.getConversationReport(apiParams)
        .compose(this.mFragment.bindUntilEvent(FragmentEvent.DESTROY))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<StatsConversationResp>() {
          @Override
          public void call(StatsConversationResp statsConversationResp) {
            if (requestId != mRequestId) {
              return;
            }
            mConverionStats = statsConversationResp.getStats();

            // The view is updated only once the visit half of this round has arrived; if it has
            // not, the visit callback will do it later.
            if (mVisitStats != null) {
              mView.showConvAndVistorStats(parseConversationData(mConverionStats),
                  parseVisitData(mVisitStats));
            }
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            // A failure of either request shows the generic network error text and leaves the
            // stored lists as they are.
            mView.showError(mFragment.getString(R.string.error_net));
          }
        });

    // This request is sent with the same apiParams as the conversation request, so both lists
    // cover the same range and browser.
    mMeiqiaApi.getVisitReport(apiParams)
        .compose(this.mFragment.bindUntilEvent(FragmentEvent.DESTROY))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<StatsVisitResp>() {
          @Override
          public void call(StatsVisitResp statsVisitResp) {
            if (requestId != mRequestId) {
              return;
            }
            mVisitStats = statsVisitResp.getStats();
            if (mConverionStats != null) {
              mView.showConvAndVistorStats(parseConversationData(mConverionStats),
                  parseVisitData(mVisitStats));
            }
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            mView.showError(mFragment.getString(R.string.error_net));
          }
        });
  }

  /**
   * No-op; failures are reported from the subscribers directly.
   */
  @Override
  public void onError(String message) {

  }

  @Override
  public void getAgentStats(String begin, String end, String browser_id) {
    ApiParams apiParams = new ApiParams();

    apiParams.put("begin", begin);
    apiParams.put("end", end);
    apiParams.put("browser_id", browser_id);

    // bindUntilEvent(DESTROY) from RxLifecycle ends the subscription when the fragment is
    // destroyed, so callbacks cannot reach a destroyed view. subscribeOn(io) keeps the network
    // call off the main thread.
    mMeiqiaApi.getAgentsReport(apiParams)
        .compose(this.mFragment.bindUntilEvent(FragmentEvent.DESTROY))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<StatsAgentResp>() {
          @Override
          public void call(StatsAgentResp statsAgentResp) {
            // Only the summary part of the response is used, and it is passed to the view without
            // parsing.
            mView.showAgentStats(statsAgentResp.getSummary());
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            mView.showError(mFragment.getString(R.string.error_net));
          }
        });
  }

  /**
   * Builds one ReportConversationDay per input map, in input order. For each day it reads the
   * "date" string. Then, for every suffix in Constants.EIGHT_TIMEZON_HOURS, it looks up the key
   * formed by the date plus that suffix and parses the value as StatsConversation.
   */
  private List<ReportConversationDay> parseConversationData(
      List<HashMap<String, Object>> conversationList) {
    int size = conversationList.size();
    List<ReportConversationDay> dayList = new ArrayList<ReportConversationDay>();
    for (int i = 0; i < size; i++) {
      HashMap<String, Object> conversationMap = conversationList.get(i);
      ReportConversationDay dayData = new ReportConversationDay();
      // The cast assumes the "date" value is a String.
      String curTime = (String) conversationMap.get("date");
      dayData.setTime(curTime);

      List<StatsConversation> conversationData = new ArrayList<StatsConversation>();
      for (String zeroHor : Constants.EIGHT_TIMEZON_HOURS) {
        // The key is the date text followed by the suffix; for example, date "d" with suffix "s"
        // looks up "ds".
        Object zeroObej = conversationMap.get(curTime + zeroHor);
        // Round-tripping through JSON lets Gson bind the loosely typed map value to
        // StatsConversation.
        String jsonString = MeiqiaEngine.toJsonString(zeroObej);
        StatsConversation data = GsonUtils.fromJson(jsonString, StatsConversation.class);
        // A null parse is replaced by a default instance, so every day keeps exactly one slot per
        // hour suffix, in constant order.
        if (data == null) {
          data = new StatsConversation();
        }
        conversationData.add(data);
      }
      dayData.setConversationList(conversationData);
      dayList.add(dayData);
    }
    return dayList;
  }

  /**
   * Uses the same walk as parseConversationData, but produces StatsVisit entries inside
   * ReportVisitDay objects.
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
        Object zeroObej = conversationMap.get(curTime + zeroHor);
        String jsonString = MeiqiaEngine.toJsonString(zeroObej);
        StatsVisit data = GsonUtils.fromJson(jsonString, StatsVisit.class);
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
