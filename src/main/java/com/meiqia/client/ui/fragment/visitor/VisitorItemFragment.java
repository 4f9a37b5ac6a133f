/*
 * Shows one list of visitors, whose kind is the integer type given to newInstance, with
 * pull-to-refresh and a per-row invite button. Loads go through fetchData to the presenter, which
 * answers through showVisitor, showError, showProgress, hideProgress and inviteSuccess. The
 * isRefresh flag set by onRefresh keeps the centre progress view hidden while the swipe spinner is
 * showing. Event-bus messages trigger reloads, permission redraws, and the cancelling of invite
 * countdowns held by the application object.
 */
package com.meiqia.client.ui.fragment.visitor;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.AcceptEvent;
import com.meiqia.client.model.RejectEvent;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.presenter.VisitorPresenter;
import com.meiqia.client.presenter.impl.VisitorPresenterImpl;
import com.meiqia.client.stroage.PermItemRepositoryImpl;
import com.meiqia.client.stroage.repository.PermItemRepository;
import com.meiqia.client.ui.adapter.VisitorAdapter;
import com.meiqia.client.ui.decoration.DividerDecoration;
import com.meiqia.client.ui.eventbus.PermissionUpdate;
import com.meiqia.client.ui.fragment.BaseFragment;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 访客列表的单页 Fragment
 */

public class VisitorItemFragment extends BaseFragment implements VisitorPresenter.View, SwipeRefreshLayout.OnRefreshListener, VisitorAdapter.OnInviteClickListener {

    private SuperRecyclerView mRecyclerView;
    private VisitorAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Number of visitors asked for in every load; the list is fetched in one request, with no
     * paging.
     */
    public static final int PAGE_COUNT = 100;
    /**
     * List kind read from the arguments and passed to both the adapter and the presenter. Only
     * kind 0 redraws on an invitation-config change.
     */
    private int mType;
    private VisitorPresenterImpl mVisitorPresenter;
    private String mBrowserId;
    private int mEnterpriseId;
    /**
     * True from onRefresh until showVisitor or showError, while the swipe spinner already signals
     * that a load is running.
     */
    private boolean isRefresh = false;
    private PermItemRepository mPermItemRepository = new PermItemRepositoryImpl();

    public static VisitorItemFragment newInstance(int type) {
        VisitorItemFragment visitorItemFragment = new VisitorItemFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        visitorItemFragment.setArguments(bundle);
        return visitorItemFragment;
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // Reading the type here sets mType as soon as arguments are attached; a null bundle would
        // throw here.
        mType = bundle.getInt("type");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_visitor_page_item);
        mRecyclerView = (SuperRecyclerView) getViewById(R.id.recylerView);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        mAdapter = new VisitorAdapter(getActivity(), mType);
        mAdapter.setOnInviteClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setRefreshListener(this);
    }

    @Override
    protected void initPermissionView() {
        super.initPermissionView();
        // The invite button shows only when the logged-in agent holds "invite_visitor_to_chat". A
        // PermissionUpdate event re-runs this check.
        boolean listPermission = MQApplication.getInstance().checkPermissionExists("invite_visitor_to_chat");
        if (listPermission) {
            mAdapter.setShowVisitBtn(true);
        } else {
            mAdapter.setShowVisitBtn(false);
        }
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        mEnterpriseId = MQApplication.getInstance().getLoginAgent().getEnterprise_id();
        mBrowserId = SharedPref.getInstance().getBrowserId();
        // This also reads the enterprise and browser ids that fetchData sends, so it must run
        // before any fetch.
        mVisitorPresenter = new VisitorPresenterImpl(mMeiqiaApi, this, this, mType);
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchData(true);
    }

    @Override
    public void showVisitor(List<VisitInfo> visitorData) {
        mRecyclerView.hideEmptyView();
        mRecyclerView.showRecycler();
        mRecyclerView.stoprefresh();
        isRefresh = false;
        // The whole adapter list is replaced with the new data; nothing is merged.
        mAdapter.setmItemDatas(visitorData);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void inviteSuccess() {
        //重新加载数据
        fetchData(false);
        //弹个 tip
        ToastUtil.show("已邀请!");
        // Broadcast so other subscribers can react to the invite; the list itself reloads above.
        EventBus.getDefault().post("visitor_invite_success");
    }

    @Override
    public void showProgress() {
        // A swipe refresh already shows its own spinner, so the overlay is skipped.
        if (!isRefresh) {
            mRecyclerView.showProgress();
        }
    }

    @Override
    public void hideProgress() {
        if (!isRefresh) {
            mRecyclerView.hideProgress();
        }
    }

    @Override
    public void showError(String msg) {
        // Clearing the flag lets the next non-swipe load show the progress view again.
        mRecyclerView.stoprefresh();
        isRefresh = false;
        ToastUtil.show(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Leaving the view cancels every pending invite countdown in the application object, not
        // only this list's.
        MQApplication.getInstance().cancleAllInvitingTimer();
    }

    @Override
    public void onRefresh() {
        isRefresh = true;
        fetchData(false);
    }

    @Override
    public void onInviteClicked(VisitInfo info) {
        mVisitorPresenter.inviteVisitor(info, mBrowserId);
    }

    /**
     * Reloads whenever the host reports that this page has been selected.
     */
    public void onPageSlected() {
        fetchData(false);
        Log.d("lorcan", "onPageSlected:" + mType);
    }

    public void onEventMainThread(String message) {
        if ("visitor_list_update".equals(message)) {
            fetchData(false);
        } else if ("invition_config_chanaged".equals(message)) {
            // An invitation-config change only redraws the kind-0 list from data it already holds;
            // nothing is fetched.
            if (mType == 0) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onEventMainThread(PermissionUpdate permissionUpdate) {
        initPermissionView();
    }

    /**
     * When a visitor accepts, that visitor's invite countdown is stopped by track id.
     */
    public void onEventMainThread(AcceptEvent acceptEvent) {
        //移除邀请倒计时
        MQApplication.getInstance().cancelInvitingTimerByTrackId(acceptEvent.getTrack_id());
    }

    /**
     * A rejection stops the countdown in the same way as an acceptance.
     */
    public void onEventMainThread(RejectEvent rejectEvent) {
        MQApplication.getInstance().cancelInvitingTimerByTrackId(rejectEvent.getTrack_id());
    }

    public void fetchData(boolean userCache) {
        // The flag is inverted before it reaches the presenter: onResume's fetchData(true) sends
        // false, and every other caller's fetchData(false) sends true.
        mVisitorPresenter.getVisitors(PAGE_COUNT, mEnterpriseId, mBrowserId, !userCache);
    }
}
