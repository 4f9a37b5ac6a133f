/*
 * Shows the paged list of all tickets, optionally narrowed by a filter handed in through onFilter.
 * Every request goes through a TicketPresenter, which answers through showTickets, showCategories,
 * showAccessedAgents or showError. The ticket list, the page counter mPage and the current filter
 * are the state those paths share: a page-0 answer replaces the list, and later pages are appended
 * to it. While a filter is set, every reload path sends the filtered search instead of the plain
 * one. The fragment also loads ticket categories and accessed agents and stores them on the
 * application object, and it listens on EventBus for list updates between onCreateView and
 * onDestroyView.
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
import com.meiqia.client.model.TicketFilter;
import com.meiqia.client.model.TimeDesc;
import com.meiqia.client.network.params.TicketSearchParam;
import com.meiqia.client.presenter.TicketPresenter;
import com.meiqia.client.presenter.impl.TicketPresenterImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.TicketsAdapter;
import com.meiqia.client.ui.decoration.DividerDecoration;
import com.meiqia.client.ui.fragment.BaseFragment;
import com.meiqia.client.ui.fragment.FragmentTicketMain;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.client.utils.comparator.TicketUpdateAtDescComparator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the presenter's view, as the list's load-more and pull-to-refresh listener, and as the
 * click handler for the sort button.
 */
public class TicketAllFragment extends BaseFragment implements TicketPresenter.View, OnMoreListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SuperRecyclerView mSuperRecyclerView;

    private TextView mCountTv;

    private TicketsAdapter mAdapter;
    /**
     * The same list instance is handed to mAdapter, so it is changed in place and the adapter
     * redraws only after notifyDataSetChanged.
     */
    private ArrayList<Ticket> mTickets = new ArrayList<>();
    private TicketPresenter mTicketPresenter;

    /**
     * Zero-based page of the latest request; onMoreAsked raises it before loading, and showError
     * lowers it again after a failure so the same page is asked for next time.
     */
    private int mPage = 0;
    private static final int PAGE_COUNT = 20;
    /**
     * Null means no filter. It is set by onFilter and cleared only by the load-failed retry
     * button.
     */
    private TicketFilter mTicketFilter;

    public static TicketAllFragment newInstance() {
        TicketAllFragment f = new TicketAllFragment();
        return f;
    }

    /**
     * Restarts at page 0 with the new filter; a null filter sends no request at all, because
     * searchDataFromServer does nothing without one.
     */
    public void onFilter(TicketFilter ticketFilter) {
        mPage = 0;
        mTicketFilter = ticketFilter;
        searchDataFromServer();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ticket_all);
        mCountTv = getViewById(R.id.count_tv);
        mSuperRecyclerView = getViewById(R.id.recyclerView);
        mSuperRecyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        mAdapter = new TicketsAdapter(getActivity(), mTickets);
        mSuperRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSuperRecyclerView.setAdapter(mAdapter);
        mSuperRecyclerView.setOnMoreListener(this);
        mSuperRecyclerView.setRefreshListener(this);
        // The retry button drops any filter and reloads the unfiltered first page.
        mSuperRecyclerView.setmLoadFailedOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage = 0;
                mTicketFilter = null;
                fetchAllTickets();
            }
        });
    }

    @Override
    protected void setListener() {
        getViewById(R.id.sortTv).setOnClickListener(this);
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // Every fetch goes through this presenter, so it is created before the first requests are
        // sent.
        mTicketPresenter = new TicketPresenterImpl(mMeiqiaApi, this, this);
        fetchAllTickets();
        fetchTicketCategories();
        fetchAccessedAgents();
    }

    /**
     * Resume, pull-to-refresh and the list-update event all reload page 0, with the rules of the
     * filter if one is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        mPage = 0;
        fetchAllTickets();
    }

    private void fetchTicketCategories() {
        // The categories come back through showCategories, which stores them on the application
        // object.
        int enterpriseId = MQApplication.getInstance().getLoginAgent().getEnterprise_id();
        mTicketPresenter.getTicketCategories(enterpriseId);
    }

    private void fetchAccessedAgents() {
        mTicketPresenter.getAccessedAgents();
    }

    /**
     * The server is asked for ascending created_at order. showTickets then re-sorts each page by
     * update time. While a filter is set, its search is sent instead.
     */
    private void fetchAllTickets() {
        if (mTicketFilter != null) {
            searchDataFromServer();
            return;
        }
        // The request carries no rules, so only paging and ordering are applied.
        String browserId = SharedPref.getInstance().getBrowserId();
        JsonObject orderBy = new JsonObject();
        orderBy.addProperty("order", "asc");
        orderBy.addProperty("order_field", "created_at");
        TicketSearchParam ticketSearchParam = new TicketSearchParam();
        ticketSearchParam.browser_id = browserId;
        ticketSearchParam.count = PAGE_COUNT;
        ticketSearchParam.page = mPage;
        ticketSearchParam.related_to_me = 0;
        ticketSearchParam.order_by = orderBy;
        mTicketPresenter.searchTickets(mPage, ticketSearchParam);
    }


    /**
     * Builds a search whose rules list comes from the filter's fields. Each rule is an object with
     * attribute, condition, type and value. Without a filter, nothing is sent.
     */
    private void searchDataFromServer() {
        if (mTicketFilter != null) {

            String browserId = SharedPref.getInstance().getBrowserId();
            JsonObject orderBy = new JsonObject();
            JsonArray rules = new JsonArray();
            orderBy.addProperty("order", "asc");
            orderBy.addProperty("order_field", "created_at");

            TimeDesc timeDesc = mTicketFilter.getTime();
            if (timeDesc != null) {
                // The date range is added only when a begin time is set; an end time on its own
                // adds no rule. Both bounds are strict, so a ticket created exactly at a bound is
                // excluded.
                if (timeDesc.getBeginTimeInMills() > 0) {
                    JsonObject beginParam = new JsonObject();
                    beginParam.addProperty("attribute", "created_at");
                    beginParam.addProperty("condition", "gt");
                    beginParam.addProperty("type", "date");
                    beginParam.addProperty("value", TimeUtils.parseLongToTime(timeDesc.getBeginTimeInMills()));
                    rules.add(beginParam);

                    // an open-ended range runs up to now
                    long endTimeInMills = timeDesc.getEndTimeInMills();
                    if (endTimeInMills == 0) {
                        endTimeInMills = System.currentTimeMillis();
                    }

                    JsonObject endParam = new JsonObject();
                    endParam.addProperty("attribute", "created_at");
                    endParam.addProperty("condition", "lt");
                    endParam.addProperty("type", "date");
                    endParam.addProperty("value", TimeUtils.parseLongToTime(endTimeInMills));
                    rules.add(endParam);
                }
            }

            // The status rule is always added. For a label not matched below, its value array
            // stays empty.
            JsonObject statusParam = new JsonObject();
            statusParam.addProperty("attribute", "status");
            statusParam.addProperty("condition", "eq");
            statusParam.addProperty("type", "string");

            // map the displayed status label to the server's status value
            String status = mTicketFilter.getStatus();
            JsonArray statusValue = new JsonArray();
            if ("不需处理".equals(status)) {
                statusValue.add("closed");
            } else if ("已解决".equals(status)) {
                statusValue.add("processed");
            } else if ("处理中".equals(status)) {
                statusValue.add("processing");
            } else if ("待回复".equals(status)) {
                statusValue.add("assigned");
            } else if ("待分配".equals(status)) {
                statusValue.add("unassigned");
            }
            statusParam.add("value", statusValue);
            rules.add(statusParam);

            TicketCategory ticketCategory = mTicketFilter.getCategory();
            if (ticketCategory != null) {
                // A category id of -1 adds no category rule, so that choice leaves categories
                // unrestricted.
                if (ticketCategory.getId() != -1) {
                    JsonObject categoryParam = new JsonObject();
                    categoryParam.addProperty("attribute", "category_id");
                    categoryParam.addProperty("condition", "eq");
                    categoryParam.addProperty("type", "int");
                    JsonArray categoryValue = new JsonArray();
                    categoryValue.add(ticketCategory.getId());
                    categoryParam.add("value", categoryValue);
                    rules.add(categoryParam);
                }
            }

            // Like status, the channel rule is always added. An unmatched or null source leaves
            // its value empty, since equals is called on the literal.
            JsonObject channelParam = new JsonObject();
            channelParam.addProperty("attribute", "channel");
            channelParam.addProperty("condition", "eq");
            channelParam.addProperty("type", "string");
            JsonArray channelValue = new JsonArray();
            String source = mTicketFilter.getSource();
            if ("网页".equals(source)) {
                channelValue.add("widget");
            } else if ("SDK".equals(source)) {
                channelValue.add("sdk");
            } else if ("微博".equals(source)) {
                channelValue.add("weibo");
            } else if ("微信".equals(source)) {
                channelValue.add("weixin");
            } else if ("客服创建".equals(source)) {
                channelValue.add("agent");
            }
            channelParam.add("value", channelValue);
            rules.add(channelParam);

            long agentId = mTicketFilter.getAgentId();
            // Only a positive agent id adds an assignee rule.
            if (agentId > 0) {
                JsonObject assigneeParam = new JsonObject();
                assigneeParam.addProperty("attribute", "assignee_id");
                assigneeParam.addProperty("condition", "eq");
                assigneeParam.addProperty("type", "string");
                JsonArray assigneeValue = new JsonArray();
                assigneeValue.add(agentId);
                assigneeParam.add("value", assigneeValue);
                rules.add(assigneeParam);
            }
            // a group chosen as a whole narrows by the ticket's group
            if (mTicketFilter.getGroupId() > 0) {
                JsonObject groupParam = new JsonObject();
                groupParam.addProperty("attribute", "group_id");
                groupParam.addProperty("condition", "eq");
                groupParam.addProperty("type", "int");
                JsonArray groupValue = new JsonArray();
                groupValue.add(mTicketFilter.getGroupId());
                groupParam.add("value", groupValue);
                rules.add(groupParam);
            }

            // Uses the same paging and order fields as fetchAllTickets, with the rules attached.
            TicketSearchParam ticketSearchParam = new TicketSearchParam();
            ticketSearchParam.browser_id = browserId;
            ticketSearchParam.count = PAGE_COUNT;
            ticketSearchParam.page = mPage;
            ticketSearchParam.related_to_me = 0;
            ticketSearchParam.order_by = orderBy;
            ticketSearchParam.rules = rules;
            mTicketPresenter.searchTickets(mPage, ticketSearchParam);
        }
    }


    @Override
    public void showTickets(int page, List<Ticket> tickets, int totalCount) {
        // Page 0 replaces the list and any other page is appended. Each page is sorted on its own,
        // so the list is ordered by update time only within a page: page 1's newest ticket still
        // appears after page 0's oldest.
        if (page == 0) {
            mTickets.clear();
        }
        Collections.sort(tickets, new TicketUpdateAtDescComparator());
        mTickets.addAll(tickets);
        // Shows totalCount as the presenter gives it, not the number of rows loaded so far.
        mCountTv.setText("全部(" + totalCount + ")");
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void showCategories(List<TicketCategory> categeories) {
        // An empty result keeps whatever categories were stored before.
        if (!CommonUtils.isEmpty(categeories)) {
            MQApplication.getInstance().setTicketCategeories(categeories);
        }
    }

    @Override
    public void showAccessedAgents(List<MAgent> agents) {
        // An empty result keeps whatever agents were stored before.
        if (!CommonUtils.isEmpty(agents)) {
            MQApplication.getInstance().setAccessedAgents(agents);
        }
    }


    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String errorMessage) {
        // Stops the refresh indicator and undoes the page step made by onMoreAsked. Page 0 is
        // never lowered below zero.
        mSuperRecyclerView.stoprefresh();
        if (mPage > 0) {
            mPage--;
        }
    }

    @Override
    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
        // The page is raised before fetching, so showTickets receives a page above 0 and appends
        // the results.
        mPage++;
        if (mTicketFilter == null) {
            fetchAllTickets();
        } else {
            searchDataFromServer();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sortTv:
                // Requires the parent fragment to be a FragmentTicketMain; any other parent makes
                // this cast throw ClassCastException.
                FragmentTicketMain ticketMain = (FragmentTicketMain) getParentFragment();
                ticketMain.openDrawerLayout();
                break;
        }
    }

    @Override
    public void onRefresh() {
        mPage = 0;
        fetchAllTickets();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the register in onCreateView, so no events arrive once the view is gone.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers on every view creation. EventBus delivers String events to onEventMainThread
        // on the main thread.
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onEventMainThread(String eventType) {
        // Only this event string triggers a reload; every other string is ignored.
        if ("leave_message_list_update".equals(eventType)) {
            mPage = 0;
            fetchAllTickets();
        }
    }

}
