/*
 * Shows the current agent's tickets, paged, in one of two tabs chosen by mCurrentPage: assigned
 * tickets or cc'd tickets. Each request goes through TicketPresenter with the tab's method and the
 * current page. Results return to showTickets, which places tickets whose status is "assigned"
 * ahead of the rest. A page-0 answer replaces the list and later pages are appended, while
 * showError steps the page back after a failed load. Resume, pull-to-refresh, tab clicks, the
 * retry button and the EventBus update event all reload page 0 of the selected tab.
 */
package com.meiqia.client.ui.fragment.ticket;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.R;
import com.meiqia.client.model.Ticket;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.presenter.TicketPresenter;
import com.meiqia.client.presenter.impl.TicketPresenterImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.TicketsAdapter;
import com.meiqia.client.ui.decoration.DividerDecoration;
import com.meiqia.client.ui.fragment.BaseFragment;
import com.meiqia.client.utils.comparator.TicketDescComparator;
import com.meiqia.client.utils.comparator.TicketUpdateAtDescComparator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TicketMineFragment extends BaseFragment implements TicketPresenter.View, OnMoreListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SuperRecyclerView mSuperRecyclerView;

    private TicketsAdapter mAdapter;
    /**
     * The adapter holds this same list instance, so it is changed in place and redrawn only
     * through notifyDataSetChanged.
     */
    private ArrayList<Ticket> mTickets = new ArrayList<>();
    private TicketPresenter mTicketPresenter;

    private TextView mAssigneeTv;
    private TextView mCCTv;

    /**
     * Zero-based page of the latest request. Both tabs share it, and it goes back to 0 whenever
     * the tab changes.
     */
    private int mPage = 0;
    private static final int PAGE_COUNT = 20;
    // 0: tickets assigned to me, 1: tickets I am cc'd on
    private int mCurrentPage = 0;

    public static TicketMineFragment newInstance() {
        TicketMineFragment f = new TicketMineFragment();
        return f;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ticket_mine);
        mSuperRecyclerView = getViewById(R.id.recyclerView);
        mSuperRecyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        mAdapter = new TicketsAdapter(getActivity(), mTickets);
        mSuperRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSuperRecyclerView.setAdapter(mAdapter);
        mSuperRecyclerView.setOnMoreListener(this);
        mSuperRecyclerView.setRefreshListener(this);
        mSuperRecyclerView.setmLoadFailedOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries from the first page of whichever tab is selected.
                mPage = 0;
                fetchDataFromServer();
            }
        });

        mAssigneeTv = getViewById(R.id.assigneeTv);
        mCCTv = getViewById(R.id.ccTv);
    }

    @Override
    protected void setListener() {
        getViewById(R.id.assigneeTv).setOnClickListener(this);
        getViewById(R.id.ccTv).setOnClickListener(this);
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // The presenter must exist before any fetch, because every load goes through it.
        mTicketPresenter = new TicketPresenterImpl(mMeiqiaApi, this, this);
        fetchDataFromServer();
    }


    @Override
    public void showTickets(int page, List<Ticket> tickets, int totalCount) {
        // Page 0 replaces the list; any other page is appended after what is already shown.
        if (page == 0) {
            mTickets.clear();
        }
        // tickets awaiting a reply are listed first
        List<Ticket> sortList = new ArrayList<>();
        List<Ticket> assignedList = new ArrayList<>();
        List<Ticket> otherList = new ArrayList<>();
        for (Ticket ticket : tickets) {
            if ("assigned".equals(ticket.getStatus())) {
                // Insertion at the front does not decide the final order, because the sort below
                // reorders this list.
                assignedList.add(0, ticket);
            } else {
                otherList.add(ticket);
            }
        }

        // Assigned tickets use TicketDescComparator, and the rest use the same update-time
        // comparator as the all-tickets list.
        Collections.sort(assignedList, new TicketDescComparator());
        Collections.sort(otherList, new TicketUpdateAtDescComparator());

        // The grouping is done per page. A second page's assigned tickets therefore land after the
        // first page's other tickets.
        sortList.addAll(assignedList);
        sortList.addAll(otherList);

        mTickets.addAll(sortList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * This fragment never asks for categories or agents, so this callback and showAccessedAgents
     * below are left empty.
     */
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
    public void showError(String errorMessage) {
        // Stops the refresh indicator and undoes the load-more page step so the same page is
        // retried; page 0 is never lowered.
        mSuperRecyclerView.stoprefresh();
        if (mPage > 0) {
            mPage--;
        }
    }

    @Override
    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
        // Raises the page first, so the answer reaches showTickets with a page above 0 and is
        // appended.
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
        // 0 requests assigned tickets; any other value requests cc'd tickets.
        if (mCurrentPage == 0) {
            mTicketPresenter.getAssignedTickets(mPage, PAGE_COUNT);
        } else {
            mTicketPresenter.getCCTickets(mPage, PAGE_COUNT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.assigneeTv:
                // Switching tabs restarts at page 0, so the new tab's first page replaces the old
                // tab's list. The chosen tab's label takes the selected color and the other takes
                // the normal color.
                mCurrentPage = 0;
                mPage = 0;
                mAssigneeTv.setTextColor(getResources().getColor(R.color.text_color_ticket_selected));
                mCCTv.setTextColor(getResources().getColor(R.color.text_color_ticket_normal));
                fetchDataFromServer();
                break;

            case R.id.ccTv:
                mCurrentPage = 1;
                mPage = 0;
                mCCTv.setTextColor(getResources().getColor(R.color.text_color_ticket_selected));
                mAssigneeTv.setTextColor(getResources().getColor(R.color.text_color_ticket_normal));
                fetchDataFromServer();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered on each view creation and unregistered in onDestroyView, so String events
        // reach onEventMainThread only while the view exists.
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(String eventType) {
        // Only this event string reloads the first page of the selected tab; every other string is
        // ignored.
        if ("leave_message_list_update".equals(eventType)) {
            mPage = 0;
            fetchDataFromServer();
        }
    }
}
