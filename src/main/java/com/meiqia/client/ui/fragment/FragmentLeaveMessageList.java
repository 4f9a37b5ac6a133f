/*
 * Shows the list of open leave messages in a pull-to-refresh list that loads more pages as the
 * user scrolls. A full reload resets mOffset to 0 and asks the server for a count. Each later page
 * starts at the number of tickets already received. All fetches go through
 * fetchLeaveMessageFromServer, and its result goes to dealResult. The isGettingData flag allows
 * only one request at a time, so a refresh, load-more, retry or event that arrives during a
 * request is dropped. The list is reloaded whenever the fragment starts and whenever the
 * "leave_message_list_update" string event is posted.
 */
package com.meiqia.client.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.R;
import com.meiqia.client.model.LeaveMessageBean;
import com.meiqia.client.network.model.LeaveMessageResp;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.LeaveMessageClosedActivity;
import com.meiqia.client.ui.MainActivity;
import com.meiqia.client.ui.adapter.LeaveMessageAdapter;
import com.meiqia.client.ui.decoration.DividerDecoration;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.ToastUtil;
import com.trello.rxlifecycle.FragmentEvent;

import de.greenrobot.event.EventBus;

import java.net.UnknownHostException;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FragmentLeaveMessageList extends BaseMainToolbarFragment {

    /**
     * Page size, sent to the server as the number of tickets to return per request.
     */
    public static final int PAGE_COUNT = 15;
    /**
     * Index of the next ticket to request. It is 0 before the first page, and dealResult adds each
     * non-empty page's size to it.
     */
    private int mOffset = 0;
    private MAgent loginAgent;

    public static boolean reloadActiveConversationList = false;
    private SuperRecyclerView mRecycleView;
    private LeaveMessageAdapter mAdapter;
    /**
     * Set before a request is sent and cleared in both the success and error callbacks; while
     * true, new fetches return at once.
     */
    private boolean isGettingData = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MAgentRepositoryImpl agentRepository = new MAgentRepositoryImpl();
        loginAgent = agentRepository.getLoginMAgent();
        // This static flag is reset each time the fragment is created.
        reloadActiveConversationList = false;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_customer_list);

        mRecycleView = getViewById(R.id.list);
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(R.string.mq_text_wait_deal_leave_message);
        // Uses mRecycleView, so this must run after initView has assigned it.
        mRecycleView.setLayoutManager(new LinearLayoutManager(mMainActivity));
        mRecycleView.addItemDecoration(new DividerDecoration(mMainActivity));
        mRecycleView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadLeaveMessage();
            }
        });
        // 刷新加载条颜色
        mRecycleView.setRefreshingColorResources(R.color.primary_dark_material_light, R.color.primary_dark_material_light, R.color.primary_dark_material_light, R.color.primary_dark_material_light);
        mRecycleView.setOnMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                // Appends the next page from mOffset, without asking for a total count.
                fetchLeaveMessageFromServer(false);
            }
        });

        // 点击重试
        mRecycleView.setmLoadFailedOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLeaveMessage();
            }
        });

        mAdapter = new LeaveMessageAdapter(getActivity(), false);
        mRecycleView.setAdapter(mAdapter);

        // The progress view stays until the first request succeeds or fails.
        mRecycleView.showProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        changeToHamburgerNavIcon();
        // Runs on every start, so returning to this screen always refetches from the first page.
        reloadLeaveMessage();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register call in onStart, so events posted while the fragment is stopped
        // are not received here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_leave_message, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.leave_messge_btn) {
            Intent intent = new Intent(getActivity(), LeaveMessageClosedActivity.class);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }



    /**
     * EventBus delivers this on the main thread, so the reload can touch views; string events with
     * any other value are ignored.
     */
    public void onEventMainThread(String event) {
        if ("leave_message_list_update".equals(event)) {
            reloadLeaveMessage();
        }
    }

    /**
     * Goes back to the first page. If a request is already in flight, the reload is skipped, and
     * mOffset is left as it is for that request.
     */
    private void reloadLeaveMessage() {
        if (isGettingData) {
            return;
        }
        mOffset = 0;
        fetchLeaveMessageFromServer(true);
    }

    private void fetchLeaveMessageFromServer(boolean with_count) {
        if (isGettingData) {
            return;
        }
        SharedPref sp = SharedPref.getInstance();
        String brandId = sp.getBrowserId();
        isGettingData = true;

        // Subscribes on the IO scheduler and observes on the main thread, so the callbacks can
        // update views. The binding ends the subscription when the fragment is destroyed.
        mMeiqiaApi.fetchLeaveMessageListFromServer("open", null, brandId, PAGE_COUNT, mOffset, with_count)
                .compose(this.<LeaveMessageResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LeaveMessageResp>() {
                    @Override
                    public void call(LeaveMessageResp leaveMessageResp) {
                        // dealResult runs before the flag is cleared, so mOffset is already
                        // advanced when the next fetch can start.
                        dealResult(leaveMessageResp);
                        mRecycleView.hideProgress();
                        mRecycleView.showRecycler();
                        mRecycleView.hideMoreProgress();
                        isGettingData = false;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mRecycleView.hideProgress();
                        // Shows the failure view, whose click listener set in processLogic retries
                        // from the first page.
                        mRecycleView.showLoadFailed();
                        mRecycleView.hideMoreProgress();
                        throwable.printStackTrace();
                        if (throwable instanceof UnknownHostException) {
                            ToastUtil.show(R.string.no_net);
                        }
                        isGettingData = false;
                    }
                });

    }


    private void dealResult(LeaveMessageResp response) {
        List<LeaveMessageBean> tickets = response.tickets;

        // Only a first-page response updates the count shown by the host activity. The host must
        // be a MainActivity, or the cast throws.
        if (mOffset == 0) {
            ((MainActivity) getActivity()).updateUnreadLeaveMMsgCount(response.total);
        }

        if (!CommonUtils.isEmpty(tickets)) {
            if (mOffset == 0) {
                mAdapter.reload(tickets);
            } else {
                mAdapter.addData(tickets);
            }
            // Advances by the number of tickets actually returned, not by PAGE_COUNT. For example,
            // pages of 15 and then 7 tickets leave mOffset at 15 and then at 22.
            mOffset = mOffset + tickets.size();
        } else {
            if (mOffset == 0) {
                // An empty first page clears the adapter. An empty later page changes neither the
                // adapter nor mOffset.
                mAdapter.reload(tickets);
            }
        }
    }

}
