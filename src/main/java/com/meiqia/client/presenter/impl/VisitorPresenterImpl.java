/*
 * Fetches the visitor list, caches it in the application object, and shows only the visitors that
 * belong to this presenter's tab type. `getVisitors` reuses the cached list unless a reload is
 * asked for or the cache is empty. Either way the list passes through `VisitListFilter`, which
 * compares each visitor's status with `mType` and applies time windows measured from `update_on`.
 * `inviteVisitor` changes the cached list on success: it marks the visitor as status 2, stamps the
 * current time and moves the visitor to the front. A later non-reload `getVisitors` call therefore
 * refilters that changed list.
 */
package com.meiqia.client.presenter.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.ManualInvationConfig;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.model.BaseResp;
import com.meiqia.client.network.model.VisitResp;
import com.meiqia.client.presenter.AbstractFragmentPresenter;
import com.meiqia.client.presenter.VisitorPresenter;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.TimeUtils;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * VisitorPresenter 实现类
 */
public class VisitorPresenterImpl extends AbstractFragmentPresenter implements VisitorPresenter {

    /**
     * Receives filtered visitor lists, invite success and error messages.
     */
    private final View mView;

    /**
     * 对应界面的tab状态
     */
    private final int mType;

    public VisitorPresenterImpl(MeiqiaApi meiqiaApi, RxFragment fragment, View view, int type) {
        super(meiqiaApi, fragment);
        mView = view;
        // `VisitListFilter` compares this value with visitor status; 0 also collects expired
        // statuses 2 and 3 and all status 5 visitors.
        mType = type;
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

    @Override
    public void onError(String msg) {

    }

    /**
     * `synchronized` covers only the cache check and the subscription; the network callback runs
     * later on the main thread, outside the lock.
     */
    @Override
    public synchronized void getVisitors(int pageCount, int entId, String browserId, boolean isReload) {
        final List<VisitInfo> visitorList = MQApplication.getInstance().getVisitorList();
        // A network request is made only on an explicit reload or when the cache is null or empty;
        // otherwise the cached list is filtered at once, on the calling thread.
        if (isReload || CommonUtils.isEmpty(visitorList)) {
            mMeiqiaApi.searchVisit(pageCount, entId, browserId)
                    .compose(mFragment.<VisitResp>bindUntilEvent(FragmentEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<VisitResp>() {
                        @Override
                        public void call(VisitResp visitorResp) {
                            List<VisitInfo> visits = visitorResp.getVisits();
                            // The unfiltered response list is cached, so later non-reload calls
                            // can refilter it for the current time.
                            MQApplication.getInstance().setVisitorList(visits);
                            // `Collections2.filter` returns a live filtered view;
                            // `Lists.newArrayList` copies it, so the time-based predicate is
                            // evaluated once, now, and the view gets a fixed snapshot.
                            Collection<VisitInfo> filtered = Collections2.filter(visits, new VisitListFilter());
                            mView.showVisitor(Lists.newArrayList(filtered));
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            mView.showError(mFragment.getString(R.string.error_net));
                        }
                    });
        } else {
            Collection<VisitInfo> filtered = Collections2.filter(visitorList, new VisitListFilter());
            mView.showVisitor(Lists.newArrayList(filtered));
        }
    }

    @Override
    public void inviteVisitor(final VisitInfo visitInfo, String browserId) {

        ApiParams params = new ApiParams();
        // The track id is sent both as the path argument and in the parameters, together with the
        // browser id.
        params.put("track_id", visitInfo.getTrack_id());
        params.put("browser_id", browserId);

        mMeiqiaApi.inviteVisitor(visitInfo.getTrack_id(), params)
                .compose(mFragment.<BaseResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseResp>() {
                    @Override
                    public void call(BaseResp baseResp) {
                        if (baseResp.isSuccess()) {
                            // Stamping `update_on` with the current time starts the 40-second
                            // invite window checked in `VisitListFilter`.
                            visitInfo.setUpdate_on(TimeUtils.parseLongToTime(System.currentTimeMillis()));
                            // 2: 邀请中
                            visitInfo.setStatus(2);
                            // Removes the first cached entry with the same id, then inserts this
                            // object at index 0. If no match exists, the list simply gains the
                            // visitor.
                            List<VisitInfo> visitorList = MQApplication.getInstance().getVisitorList();
                            for (Iterator<VisitInfo> iterator = visitorList.iterator(); iterator.hasNext(); ) {
                                VisitInfo next = iterator.next();
                                if (next.getId().equals(visitInfo.getId())) {
                                    iterator.remove();
                                    break;
                                }
                            }
                            visitorList.add(0, visitInfo);
                            mView.inviteSuccess();
                        } else {
                            // An unsuccessful response and a network failure both show the same
                            // `invite_fail` text.
                            mView.showError(mFragment.getString(R.string.invite_fail));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.showError(mFragment.getString(R.string.invite_fail));
                    }
                });
    }

    private class VisitListFilter implements Predicate<VisitInfo> {

        @Override
        public boolean apply(VisitInfo visitInfo) {
            // The current time is read once per visitor, so every window check for that visitor
            // uses the same instant.
            long systemTime = System.currentTimeMillis();

            // A visitor whose status equals the tab type is shown, unless an expiry window below
            // hides it. With `mType` 0, status 0 visitors are always shown here.
            if (visitInfo.getStatus() == mType) {
                // 3: 已拒绝，超过拒绝倒计时后不再显示在该tab
                if (mType == 3) {
                    String update_on = visitInfo.getUpdate_on();
                    Date date = TimeUtils.getDateFromString(update_on);
                    if (date != null) {
                        long time = date.getTime();
                        ManualInvationConfig manualInvationConfig = MQApplication.getInstance().getManualInvationConfig();
                        if (manualInvationConfig.getStatus().equals("open") && manualInvationConfig.getRejectType().equals("again")) {
                            int rejectCountDown = manualInvationConfig.getRejectCountDown() * 1000;
                            if (systemTime - time > rejectCountDown) {
                                return false;
                            }
                        }
                    }
                }

                // 2: 邀请中，超过40秒后不再显示在该tab
                if (mType == 2) {
                    // Inviting visitors stay in tab 2 for 40000 ms after `update_on` when the
                    // config is non-null and open. An invite 50 s ago is hidden, and one 10 s ago
                    // is shown.
                    String update_on = visitInfo.getUpdate_on();
                    Date date = TimeUtils.getDateFromString(update_on);
                    if (date != null) {
                        long time = date.getTime();
                        ManualInvationConfig manualInvationConfig = MQApplication.getInstance().getManualInvationConfig();
                        if (manualInvationConfig != null && manualInvationConfig.getStatus().equals("open")) {
                            int reInviteCountDown = 40 * 1000;
                            if (systemTime - time > reInviteCountDown) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            } else if (mType == 0 && visitInfo.getStatus() == 3) {
                // Tab 0 picks up rejected visitors after the same countdown that removes them from
                // tab 3. If `update_on` cannot be parsed, `time` falls back to now, so the visitor
                // counts as just updated.
                String update_on = visitInfo.getUpdate_on();
                Date date = TimeUtils.getDateFromString(update_on);
                long time = System.currentTimeMillis();
                if (date != null) {
                    time = date.getTime();
                }
                ManualInvationConfig manualInvationConfig = MQApplication.getInstance().getManualInvationConfig();
                if (manualInvationConfig.getStatus().equals("open") && manualInvationConfig.getRejectType().equals("again")) {
                    int rejectCountDown = manualInvationConfig.getRejectCountDown() * 1000;
                    if (systemTime - time > rejectCountDown) {
                        return true;
                    }
                }
            } else if (mType == 0 && visitInfo.getStatus() == 2) {
                // Tab 0 picks up inviting visitors after the same 40-second window that removes
                // them from tab 2, with the same fallback to the current time.
                String update_on = visitInfo.getUpdate_on();
                Date date = TimeUtils.getDateFromString(update_on);
                long time = System.currentTimeMillis();
                if (date != null) {
                    time = date.getTime();
                }
                ManualInvationConfig manualInvationConfig = MQApplication.getInstance().getManualInvationConfig();
                if (manualInvationConfig.getStatus().equals("open")) {
                    int reInviteCountDown = 40 * 1000;
                    if (systemTime - time > reInviteCountDown) {
                        return true;
                    }
                }
            } else if (mType == 0 && visitInfo.getStatus() == 5) {
                // Status 5 visitors always appear in tab 0, with no time check.
                return true;
            }
            // Reached for any other combination of status and type, and for status 2 or 3 visitors
            // still inside their window in tab 0.
            return false;
        }
    }
}
