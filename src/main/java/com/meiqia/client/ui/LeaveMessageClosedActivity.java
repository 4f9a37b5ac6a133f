/*
 * Lists closed leave-message tickets for this browser id in pages of 15, newest closure first
 * within each page. A reload runs on every onStart, pull-to-refresh or tap on the failed view; it
 * resets the offset and bumps a generation counter. Scrolling to the end fetches the next page at
 * the current offset. Each response carries the generation it started under and is dropped if a
 * newer reload has begun, so a stale page cannot be appended to a fresh list.
 */
package com.meiqia.client.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.R;
import com.meiqia.client.model.LeaveMessageBean;
import com.meiqia.client.network.model.LeaveMessageResp;
import com.meiqia.client.ui.adapter.LeaveMessageAdapter;
import com.meiqia.client.ui.decoration.DividerDecoration;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.client.utils.ToastUtil;
import com.trello.rxlifecycle.ActivityEvent;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LeaveMessageClosedActivity extends ToolbarActivity {

    private LeaveMessageAdapter mAdapter;
    private SuperRecyclerView mRecycleView;
    /**
     * Page size, passed as the limit of each fetch.
     */
    private static final int PAGE_COUNT = 15;
    /**
     * Count of tickets already shown, sent as the offset of the next page. It grows by the size of
     * each non-empty page.
     */
    private int mOffset;
    /**
     * Incremented by each reload; each fetch compares its captured value with this one to tell
     * whether it has been superseded.
     */
    private int mLoadGeneration;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_leave_closed);
        mRecycleView = ((SuperRecyclerView) getViewById(R.id.list));
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        mRecycleView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadLeaveMessage();
            }
        });
        mRecycleView.setRefreshingColorResources(R.color.primary_dark_material_light, R.color
                .primary_dark_material_light, R.color.primary_dark_material_light, R.color
                .primary_dark_material_light);
        mRecycleView.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int
                    maxLastVisiblePosition) {
                fetchLeaveMessageFromServer();
            }
        });
        mRecycleView.setmLoadFailedOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLeaveMessage();
            }
        });
        mRecycleView.addItemDecoration(new DividerDecoration(this));

        mAdapter = new LeaveMessageAdapter(this, true);
        mRecycleView.setAdapter(mAdapter);
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(R.string.mq_title_leave_message_closed);
        // The progress view shows until the first response; the load itself is started in onStart.
        mRecycleView.showProgress();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the screen, so the list is refetched from the first page each
        // time.
        reloadLeaveMessage();
    }

    private void reloadLeaveMessage() {
        mOffset = 0;
        mLoadGeneration++;
        fetchLeaveMessageFromServer();
    }

    private void fetchLeaveMessageFromServer() {
        String browserId = SharedPref.getInstance().getBrowserId();
        final int generation = mLoadGeneration;
        mMeiqiaApi.fetchLeaveMessageListFromServer("closed", null, browserId, PAGE_COUNT,
                mOffset, false)
                .compose(this.<LeaveMessageResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LeaveMessageResp>() {
                    @Override
                    public void call(LeaveMessageResp response) {
                        // A newer reload started after this request. Discarding this result keeps
                        // the offset and the list from mixing pages.
                        if (generation != mLoadGeneration) {
                            return;
                        }
                        dealResult(response);
                        mRecycleView.hideProgress();
                        mRecycleView.showRecycler();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (generation != mLoadGeneration) {
                            return;
                        }
                        // The failed view replaces the progress; tapping it calls
                        // reloadLeaveMessage.
                        mRecycleView.hideProgress();
                        mRecycleView.showLoadFailed();
                        throwable.printStackTrace();
                        if (throwable instanceof UnknownHostException) {
                            ToastUtil.show(R.string.no_net);
                        }
                    }
                });
    }

    /**
     * Each page is sorted on its own, so order holds within a page but not across pages. With
     * mOffset 0, a page of 15 replaces the list and sets mOffset to 15; the next page is appended
     * and moves it to 30. An empty first page clears the list, and an empty later page changes
     * nothing.
     */
    private void dealResult(LeaveMessageResp response) {
        List<LeaveMessageBean> tickets = response.tickets;
        if (!CommonUtils.isEmpty(tickets)) {
            Collections.sort(tickets, mLeaveComparator);
            if (mOffset == 0) {
                mAdapter.reload(tickets);
            } else {
                mAdapter.addData(tickets);
            }
            mOffset += tickets.size();
        } else if (mOffset == 0) {
            mAdapter.reload(tickets);
        }
    }

    /**
     * Orders by closed_on, latest first. For closure times 200 and 100, compare(200, 100) returns
     * -1, so the later one sorts first; equal times return 0.
     */
    public Comparator<LeaveMessageBean> mLeaveComparator = new Comparator<LeaveMessageBean>() {
        @Override
        public int compare(LeaveMessageBean lhs, LeaveMessageBean rhs) {
            long l = TimeUtils.getDateFromString(lhs.getClosed_on()).getTime();
            long r = TimeUtils.getDateFromString(rhs.getClosed_on()).getTime();
            int i = 0;
            if (l < r) {
                i = 1;
            }
            if (l > r) {
                i = -1;
            }
            return i;
        }
    };
}
