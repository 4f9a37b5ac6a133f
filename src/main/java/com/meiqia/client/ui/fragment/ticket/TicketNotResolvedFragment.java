/*
 * Shows a paged list of tickets in one of two tabs, unassigned or assigned, picked by tapping one
 * of two text views. Each trigger (resume, first setup, pull-to-refresh, retry after a failed
 * load, scrolling for more, a tab tap, or the event-bus string "leave_message_list_update") sets
 * mPage and calls fetchDataFromServer. That method builds a search request for the selected tab
 * and hands it to the presenter. Results come back through showTickets, which replaces the shared
 * mTickets list for page 0 and appends for later pages, while showError steps the page counter
 * back.
 */
package com.meiqia.client.ui.fragment.ticket;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.Ticket;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.params.TicketSearchParam;
import com.meiqia.client.presenter.TicketPresenter;
import com.meiqia.client.presenter.impl.TicketPresenterImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.TicketsAdapter;
import com.meiqia.client.ui.decoration.DividerDecoration;
import com.meiqia.client.ui.fragment.BaseFragment;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.comparator.TicketDescComparator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 工单未处理界面
 */

public class TicketNotResolvedFragment extends BaseFragment implements TicketPresenter.View, OnMoreListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SuperRecyclerView mSuperRecyclerView;
    private TicketsAdapter mAdapter;
    private TicketPresenter mTicketPresenter;
    /**
     * Zero-based page index sent with each request. Load-more increments it, every full reload
     * sets it to 0, and showError decrements it after a failed later page.
     */
    private int mPage = 0;
    private TextView mNotAssignTv;
    private TextView mNotHandleTv;
    /**
     * Selected tab, not a page number: 0 is the unassigned tab and any other value the assigned
     * tab. Only onClick changes it.
     */
    private int mCurrentPage = 0;
    private static final int PAGE_COUNT = 20;
    /**
     * The list handed to the adapter in initView; showTickets changes it in place and then
     * notifies the adapter.
     */
    private ArrayList<Ticket> mTickets = new ArrayList<>();

    public static TicketNotResolvedFragment newInstance() {
        TicketNotResolvedFragment fragment = new TicketNotResolvedFragment();

        return fragment;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ticket_not_resolved);
        mSuperRecyclerView = (SuperRecyclerView) getViewById(R.id.recyclerView);
        mSuperRecyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        mAdapter = new TicketsAdapter(getActivity(), mTickets);
        mSuperRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSuperRecyclerView.setAdapter(mAdapter);
        mSuperRecyclerView.setOnMoreListener(this);
        mSuperRecyclerView.setRefreshListener(this);
        // Retrying from the failed-load view always restarts at the first page.
        mSuperRecyclerView.setmLoadFailedOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPage = 0;
                fetchDataFromServer();
            }
        });
        mNotAssignTv = (TextView) getViewById(R.id.notAssignTv);
        mNotHandleTv = (TextView) getViewById(R.id.notHandleTv);
    }

    @Override
    protected void setListener() {
        mNotAssignTv.setOnClickListener(this);
        mNotHandleTv.setOnClickListener(this);
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // Every fetch path calls into this presenter, so fetchDataFromServer depends on
        // processLogic having run first.
        mTicketPresenter = new TicketPresenterImpl(mMeiqiaApi, this, this);
        fetchDataFromServer();
    }

    @Override
    public void showTickets(int page, List<Ticket> tickets, int count) {
        // Page 0 means a fresh load, so old rows are dropped and later pages append: page 0 with
        // 20 tickets, then page 1 with 20, leaves 40 rows.
        if (page == 0) {
            mTickets.clear();
        }
        // Only the incoming page is sorted; rows already in mTickets are not re-sorted, so across
        // pages the order is by page first and then by the comparator.
        Collections.sort(tickets, new TicketDescComparator());
        mTickets.addAll(tickets);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showCategories(List<TicketCategory> categeories) {

    }

    @Override
    public void showAccessedAgents(List<MAgent> agents) {

    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String msg) {
        // Rolling mPage back makes the next load-more ask for the same page again: a failed page 3
        // sets it to 2, and onMoreAsked then requests 3 once more. Page 0 stays at 0.
        mSuperRecyclerView.stoprefresh();
        if (mPage > 0) {
            mPage--;
        }
    }

    @Override
    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
        // Advanced before the request, so showError can undo it if the request fails.
        mPage++;
        fetchDataFromServer();
    }

    @Override
    public void onRefresh() {
        mPage = 0;
        fetchDataFromServer();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPage = 0;
        fetchDataFromServer();
    }

    private void fetchDataFromServer() {
        ApiParams params = new ApiParams();

        // Tab 0 sends the unassigned query through getNotResolvedTickets; any other tab sends the
        // assigned query through searchTickets.
        if (mCurrentPage == 0) {
            fetchNotResolveTickets();
        } else {
            fetchNotResponseTickets();
        }
    }

    private void fetchNotResolveTickets() {
        String browserId = SharedPref.getInstance().getBrowserId();

        // Results are requested oldest first by creation time.
        JsonObject orderBy = new JsonObject();
        JsonArray rules = new JsonArray();
        orderBy.addProperty("order", "asc");
        orderBy.addProperty("order_field", "created_at");

        //rule 参数 attribute condition type value
        JsonArray ruleParam1 = new JsonArray();
        // rules is an array of rule groups. Here there is one group holding one condition: status
        // equals the string "unassigned", with the value wrapped in a one-element array.
        JsonObject param1 = new JsonObject();
        param1.addProperty("attribute", "status");
        param1.addProperty("condition", "eq");
        param1.addProperty("type", "string");
        JsonArray value1 = new JsonArray();
        value1.add("unassigned");
        param1.add("value", value1);
        ruleParam1.add(param1);

        rules.add(ruleParam1);

        TicketSearchParam param = new TicketSearchParam();
        param.browser_id = browserId;
        param.count = PAGE_COUNT;
        // The same page index also goes to the presenter as its own argument, which showTickets
        // later receives as page.
        param.page = mPage;
        param.related_to_me = 0;
        param.order_by = orderBy;
        param.rules = rules;
        mTicketPresenter.getNotResolvedTickets(mPage, param);
    }

    private void fetchNotResponseTickets() {
        String browserId = SharedPref.getInstance().getBrowserId();
        MAgent agent = MQApplication.getInstance().getLoginAgent();

        JsonObject orderBy = new JsonObject();
        JsonArray rules = new JsonArray();
        orderBy.addProperty("order", "asc");
        orderBy.addProperty("order_field", "created_at");

        //rule 参数 attribute condition type value
        JsonArray ruleParam1 = new JsonArray();
        JsonObject param1 = new JsonObject();
        param1.addProperty("attribute", "status");
        param1.addProperty("condition", "eq");
        param1.addProperty("type", "string");
        JsonArray value1 = new JsonArray();
        // Identical to the unassigned query except for the status value "assigned" and the
        // presenter call.
        value1.add("assigned");
        param1.add("value", value1);
        ruleParam1.add(param1);

        rules.add(ruleParam1);

        TicketSearchParam param = new TicketSearchParam();
        param.browser_id = browserId;
        param.count = PAGE_COUNT;
        param.page = mPage;
        param.related_to_me = 0;
        param.order_by = orderBy;
        param.rules = rules;
        mTicketPresenter.searchTickets(mPage, param);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.notAssignTv:
                // Switching tabs resets to page 0 and swaps the highlight colours before fetching;
                // showTickets then clears the previous tab's rows because the page is 0.
                mCurrentPage = 0;
                mPage = 0;
                mNotAssignTv.setTextColor(getResources().getColor(R.color.text_color_ticket_selected));
                mNotHandleTv.setTextColor(getResources().getColor(R.color.text_color_ticket_normal));
                fetchDataFromServer();
                break;
            case R.id.notHandleTv:
                mCurrentPage = 1;
                mPage = 0;
                mNotHandleTv.setTextColor(getResources().getColor(R.color.text_color_ticket_selected));
                mNotAssignTv.setTextColor(getResources().getColor(R.color.text_color_ticket_normal));
                fetchDataFromServer();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registration here and unregistration in onDestroyView limit event delivery to the
        // lifetime of the view.
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(String event) {
        // Only this exact string triggers a reload from the first page; any other string event is
        // ignored.
        if ("leave_message_list_update".equals(event)) {
            mPage = 0;
            fetchDataFromServer();
        }
    }
}
