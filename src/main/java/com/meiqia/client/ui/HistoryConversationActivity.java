/*
 * Shows the agent's ended conversations from a server search endpoint in a paged list, with a
 * filter drawer and a toolbar search that can narrow the results. onCreate asks for the first page
 * of the last 30 days, and the first response fills the list shared with ConversationManager and
 * builds the adapter. Scrolling to the bottom asks for the next page, using the last shown
 * conversation's id and ended_on as a cursor. Submitting a query or a filter replaces the rows
 * with search results, and later pages then follow the search path. onStart can prepend newer
 * conversations when another screen sets the static reload flag.
 */
package com.meiqia.client.ui;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.R;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.model.ConversationFilter;
import com.meiqia.client.model.SearchTime;
import com.meiqia.client.model.Tag;
import com.meiqia.client.model.TimeDesc;
import com.meiqia.client.network.model.ConversationAgentActiveResp;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.CustomerListAdapter;
import com.meiqia.client.ui.eventbus.EventAgentUpdate;
import com.meiqia.client.ui.widget.ConversationFilterView;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.GsonUtils;
import com.meiqia.client.utils.LogUtils;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.TimeUtils;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.ActivityEvent;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Registered in initView as the filter view's listener, so applying a filter in the drawer calls
 * onFilter here.
 */
public class HistoryConversationActivity extends ToolbarActivity implements ConversationFilterView.OnFilterListener {
    /**
     * Sent as page_count on every request, so each page the server returns holds at most this many
     * conversations.
     */
    private static final int PAGE_COUNT = 15;
    private static final int WHAT_REQUEST_SEARCH = 100;
    public static final int SEARCH_DELAY_MILLIS = 600;
    /**
     * Static, so another screen can request a refresh. onCreate resets it, and onStart acts on it
     * once the list is there.
     */
    public static boolean isReloadHistoryConversationList;
    private SuperRecyclerView mSuperRecyclerView;
    private ConversationManager mConversationManager;
    /**
     * The same list object ConversationManager holds. The first page is copied into it in place,
     * and the adapter is built on it, so the manager and the adapter see one list.
     */
    private List<Conversation> mHistoryConversationList;
    private CustomerListAdapter mCustomerListAdapter;
    /**
     * The id half of the paging cursor, taken from the last conversation of the newest page. The
     * value -1 means no page has arrived yet, and the error handlers show the load-failed view
     * only in that state.
     */
    private int mLastConvId = -1;
    /**
     * The ended_on half of the paging cursor. It stays null until a non-empty page arrives, and
     * requestEarlierMessageList leaves out both cursor parameters while it is empty.
     */
    private String mLastConvEndedOn;
    /**
     * Set before each paging request and cleared in both its success and error callbacks. The
     * scroll listener checks it, so resting at the bottom again while a page is in flight sends no
     * second request.
     */
    private boolean isLoadingEarlierList;
    /**
     * Updated on every scroll from the layout manager and compared against the adapter size when
     * scrolling stops.
     */
    private int mLastVisibleItem;
    /**
     * Total reported by the search requests. mTotalCount below is its counterpart for the
     * unfiltered list.
     */
    private int mHistoryCount;
    private TextView mCountTv;
    private DrawerLayout mDrawerLayout;
    private ConversationFilterView mFilterView;
    private ConversationFilter mFilter;
    private int mTotalCount;
    private SearchView mSearchView;
    /**
     * Rows of the last server search. When this is non-null and non-empty, end-of-list paging uses
     * the search request with its filter and key instead of the plain 30-day request.
     */
    private List<Conversation> mSearchResultList;
    /**
     * Last query passed to handleSearchFromServer. Later search pages and the onStart refresh
     * reuse it; it is null when a filter is applied with an empty search box.
     */
    private String mSearchKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter is still null when the request below answers, so its first response takes
        // the branch that fills the shared list and creates the adapter.
        super.onCreate(savedInstanceState);
        mConversationManager = ConversationManager.getInstance();
        mHistoryConversationList = mConversationManager.getHistoryConversationList();
        // Cleared here so a flag left set before this screen existed does not trigger a refresh in
        // the first onStart.
        isReloadHistoryConversationList = false;
        requestEarlierMessageList();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_history_conversation);
        mSuperRecyclerView = getViewById(R.id.list);
        mCountTv = getViewById(R.id.countTv);
        mDrawerLayout = getViewById(R.id.drawer_layout);
        // Locked closed so the drawer cannot be swiped open; it opens only through the sort button
        // below.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mFilterView = getViewById(R.id.conversationFilterView);
        mFilterView.setOnFilterListener(this);
    }

    @Override
    protected void setListener() {
        // After a failed first load, tapping the failure view shows progress and repeats the plain
        // request. While the adapter is still null, a success builds it.
        mSuperRecyclerView.setmLoadFailedOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSuperRecyclerView.showProgress();
                requestEarlierMessageList();
            }
        });

        mSuperRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only when scrolling stops with the last row visible and no page in
                // flight. Example: with 15 rows and last visible position 14, 14 + 1 == 15, so the
                // next page is requested.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mLastVisibleItem + 1 == mCustomerListAdapter.getItemCount() && !isLoadingEarlierList) {
                    // A non-empty search result means the user is paging through search hits, so
                    // the cursor request keeps the filter and query.
                    if (mSearchResultList != null && mSearchResultList.size() > 0) {
                        loadEarlierSearchMessageList();
                    } else {
                        requestEarlierMessageList();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because processLogic installs a LinearLayoutManager on this view.
                mLastVisibleItem = ((LinearLayoutManager) mSuperRecyclerView.getRecyclerView().getLayoutManager()).findLastVisibleItemPosition();
            }
        });

        getViewById(R.id.sortTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(R.string.history_dialog_title);
        mSuperRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        // 刷新 HistoryConversationList
        if (isReloadHistoryConversationList && mHistoryConversationList != null) {
            requestUpdateHistoryConversationList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row each time the screen returns to the foreground, so rows show the
        // current state of the conversation objects they hold.
        if (mCustomerListAdapter != null) {
            mCustomerListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEventMainThread(EventAgentUpdate agentUpdate) {
        if (mFilterView != null) {
            mFilterView.updateButtonTheme();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu must contain the menu_search item; addSearchView looks it up to attach
        // the query listener.
        getMenuInflater().inflate(R.menu.menu_canned_replies, menu);
        addSearchView(menu);
        return true;
    }


    @Override
    public void onFilter(ConversationFilter filter) {
        // Stores the filter for later search pages, then repeats the server search with whatever
        // text is in the search box. An empty box becomes null, so visitor_name is left out.
        mFilter = filter;
        mDrawerLayout.closeDrawer(Gravity.RIGHT);
        CharSequence query = mSearchView.getQuery();
        String queryString = null;
        if (!TextUtils.isEmpty(query)) {
            queryString = query.toString();
        }

        handleSearchFromServer(queryString);
    }

    /**
     * 添加搜索组件
     *
     * @param menu
     */
    private void addSearchView(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // If the menu has no search item or it has no action view, this returns after logging, and
        // no query listener is attached.
        mSearchView = null;
        if (searchMenuItem != null) {
            mSearchView = (SearchView) searchMenuItem.getActionView();
        }
        if (mSearchView == null) {
            LogUtils.e(TAG, "mSearchView is NULL");
            return;
        }
        AutoCompleteTextView textView = (AutoCompleteTextView) mSearchView.findViewById(R.id.search_src_text);
        try {
            // 设置光标样式
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(textView, R.drawable.search_cursor);

        } catch (Exception e) {
        }
        ComponentName componentName = getComponentName();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
        // Removes the width cap so the expanded search box can take the full toolbar width.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        setSearchViewListener();
    }

    /**
     * 设置 searchview 的监听
     */
    private void setSearchViewListener() {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                handleSearchFromServer(query);
                mSearchView.clearFocus();
                CommonUtils.closeKeyboard(HistoryConversationActivity.this);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true consumes each text change without acting, so typing alone sends
                // no request.
                return true;
            }
        });
    }

    private void handleSearchFromServer(String text) {
        // Picks the ended_on range: the filter's TimeDesc when there is one, otherwise from
        // midnight 30 days ago to the end of today. The range is serialized with Gson and
        // URL-encoded into one parameter.
        SearchTime endtime = new SearchTime();
        if (mFilter != null) {
            TimeDesc timeDesc = mFilter.getTimeDesc();
            if (timeDesc != null) {
                String beginTime = TimeUtils.parseLongToTime(timeDesc.getBeginTimeInMills());
                String endTime = TimeUtils.parseLongToTime(timeDesc.getEndTimeInMills());
                endtime = new SearchTime(beginTime, endTime);
            } else {
                String beginTime = TimeUtils.parseLongToTime(TimeUtils.get30DaysAgoZeroTime());
                String endTime = TimeUtils.parseLongToTime(TimeUtils.getTodayEndTime());
                endtime = new SearchTime(beginTime, endTime);
            }
        } else {
            String beginTime = TimeUtils.parseLongToTime(TimeUtils.get30DaysAgoZeroTime());
            String endTime = TimeUtils.parseLongToTime(TimeUtils.getTodayEndTime());
            endtime = new SearchTime(beginTime, endTime);
        }
        String string = null;
        try {
            // URLEncoder always supports UTF-8, so the catch below does not run in practice and
            // the string is set.
            string = URLEncoder.encode(GsonUtils.toJson(endtime), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Stored before the request so loadEarlierSearchMessageList and the onStart refresh search
        // with the same key.
        mSearchKey = text;
        String like_key = mSearchKey;
        String browerId = SharedPref.getInstance().getBrowserId();
        StringBuilder builder = new StringBuilder();
        builder.append("https://api.service.example/conversation/search/v2?");
        builder.append("ended_on=" + string + "&");
        // Adds visitor_name only for a non-empty key, URL-encoded so spaces and non-ASCII names
        // survive the query string.
        if (!CommonUtils.isEmpty(like_key)) {
            try {
                like_key = URLEncoder.encode(like_key, "utf-8");
                builder.append("visitor_name=" + like_key + "&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        builder.append("page_count=" + PAGE_COUNT + "&");
        // Each selected agent and tag becomes a repeated parameter; agents with ids 3 and 7 add
        // "agents=3&agents=7&".
        if (mFilter != null && mFilter.getAgents() != null) {
            ArrayList<MAgent> agents = mFilter.getAgents();
            for (MAgent agent : agents) {
                builder.append("agents=" + agent.getId() + "&");
            }
        }
        if (mFilter != null && mFilter.getTags() != null) {
            ArrayList<Tag> tags = mFilter.getTags();
            for (Tag tag : tags) {
                builder.append("tags=" + tag.getId() + "&");
            }
        }
        // Appended last with no trailing ampersand; every earlier parameter ends with one.
        builder.append("browser_id=" + browerId);
        // bindUntilEvent(DESTROY) drops the subscription when the activity is destroyed. The
        // network call runs on the io scheduler, and the result handlers run on the main thread
        // where views are touched.
        mMeiqiaApi.searchHistoryConversation(builder.toString())
                .compose(HistoryConversationActivity.this.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showLoadingDialog("加载中...");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ConversationAgentActiveResp>() {
                    @Override
                    public void call(ConversationAgentActiveResp resp) {
                        // A null or empty result becomes an empty list, so the reload below clears
                        // the rows. A non-empty one is sorted newest first, and its last item
                        // becomes the cursor for the next search page.
                        mSearchResultList = resp.conversations;
                        if (mSearchResultList == null || mSearchResultList.size() <= 0) {
                            mSearchResultList = new ArrayList<Conversation>();
                        } else {
                            // 排序
                            Collections.sort(mSearchResultList, new HistoryConversationComparator());
                            // 刷新时间，最后设置是否显示时间的标志
                            TimeUtils.refreshTimeItemForCustomerList(mSearchResultList);
                            if (mSearchResultList.size() > 0) {
                                Conversation lastConv = mSearchResultList.get(mSearchResultList.size() - 1);
                                mLastConvId = lastConv.getId();
                                mLastConvEndedOn = lastConv.ended_on;
                            }
                        }

                        if (mCustomerListAdapter != null) {
                            // Replaces the adapter's rows with the search results. If the first
                            // page has not arrived yet the adapter is null, and the results are
                            // kept only in mSearchResultList.
                            mCustomerListAdapter.reload(mSearchResultList);
                        }
                        // The label shows the server's total, not the loaded count: 42 gives
                        // "全部(42)", and 0 gives plain "全部".
                        mHistoryCount = resp.total_count;
                        int total_count = resp.total_count;
                        if (total_count > 0) {
                            mCountTv.setText("全部(" + total_count + ")");
                        } else {
                            mCountTv.setText("全部");
                        }
                        dismissLoadingDialog();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LogUtils.d(TAG, "handleSearchFromServer:" + throwable.getMessage());
                        Toast.makeText(HistoryConversationActivity.this, R.string.error_net, Toast.LENGTH_SHORT).show();
                        dismissLoadingDialog();
                    }
                });


    }

    /**
     * 搜索 用
     */
    private void loadEarlierSearchMessageList() {
        // Builds the same request as handleSearchFromServer from the stored filter and mSearchKey,
        // and adds the cursor so the server returns the page after the last loaded row.
        isLoadingEarlierList = true;
        SearchTime endtime = new SearchTime();
        if (mFilter != null) {
            TimeDesc timeDesc = mFilter.getTimeDesc();
            if (timeDesc != null) {
                String beginTime = TimeUtils.parseLongToTime(timeDesc.getBeginTimeInMills());
                String endTime = TimeUtils.parseLongToTime(timeDesc.getEndTimeInMills());
                endtime = new SearchTime(beginTime, endTime);
            } else {
                String beginTime = TimeUtils.parseLongToTime(TimeUtils.get30DaysAgoZeroTime());
                String endTime = TimeUtils.parseLongToTime(TimeUtils.getTodayEndTime());
                endtime = new SearchTime(beginTime, endTime);
            }
        } else {
            String beginTime = TimeUtils.parseLongToTime(TimeUtils.get30DaysAgoZeroTime());
            String endTime = TimeUtils.parseLongToTime(TimeUtils.getTodayEndTime());
            endtime = new SearchTime(beginTime, endTime);
        }
        String string = null;
        try {
            string = URLEncoder.encode(GsonUtils.toJson(endtime), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String like_key = mSearchKey;
        StringBuilder builder = new StringBuilder();
        builder.append("https://api.service.example/conversation/search/v2?");
        builder.append("ended_on=" + string + "&");
        if (!CommonUtils.isEmpty(like_key)) {
            try {
                like_key = URLEncoder.encode(like_key, "utf-8");
                builder.append("visitor_name=" + like_key + "&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        builder.append("page_count=" + PAGE_COUNT + "&");
        // Sends the cursor from the last loaded row. Example: a last row with id 88 adds
        // last_conv_ended_on=<its ended_on>&last_conv_id=88.
        builder.append("last_conv_ended_on=" + mLastConvEndedOn + "&");
        builder.append("last_conv_id=" + mLastConvId + "&");
        if (mFilter != null && mFilter.getAgents() != null) {
            ArrayList<MAgent> agents = mFilter.getAgents();
            for (MAgent agent : agents) {
                builder.append("agents=" + agent.getId() + "&");
            }
        }
        if (mFilter != null && mFilter.getTags() != null) {
            ArrayList<Tag> tags = mFilter.getTags();
            for (Tag tag : tags) {
                builder.append("tags=" + tag.getId() + "&");
            }
        }
        String browerId = SharedPref.getInstance().getBrowserId();
        builder.append("browser_id=" + browerId);

        mMeiqiaApi.searchHistoryConversation(builder.toString())
                .compose(HistoryConversationActivity.this.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ConversationAgentActiveResp>() {
                    @Override
                    public void call(ConversationAgentActiveResp conversationAgentActiveResp) {
                        List<Conversation> list = conversationAgentActiveResp.conversations;
                        // The page is appended in the order received, without the sort that the
                        // first search page gets.
                        TimeUtils.refreshTimeItemForCustomerList(list);
                        mCustomerListAdapter.insertToBottom(list);
                        mCustomerListAdapter.notifyDataSetChanged();

                        if (list.size() > 0) {
                            Conversation lastConv = list.get(list.size() - 1);
                            mLastConvId = lastConv.getId();
                            mLastConvEndedOn = lastConv.ended_on;
                        }

                        mHistoryCount = conversationAgentActiveResp.total_count;
                        int total_count = conversationAgentActiveResp.total_count;
                        if (total_count > 0) {
                            mCountTv.setText("全部(" + total_count + ")");
                        } else {
                            mCountTv.setText("全部");
                        }

                        isLoadingEarlierList = false;

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        isLoadingEarlierList = false;
                        // A failed page after rows are already shown stays silent. Only a failure
                        // before any page arrived shows the failure view.
                        if (mLastConvId == -1) {
                            mSuperRecyclerView.showLoadFailed();
                        }
                    }
                });

    }

    /**
     * 处理历史对话
     */
    private void loadHistoryCustomerList() {
        // Builds the adapter for the shared list once: it sorts newest first, marks which rows
        // show a time header, restores the saved selection cookie, and takes the cursor from the
        // oldest row.
        mConversationManager.setIsLoadHistoryConversation(true);
        // 结束时间排序
        Collections.sort(mHistoryConversationList, new HistoryConversationComparator());
        // 处理时间是否显示
        TimeUtils.refreshTimeItemForCustomerList(mHistoryConversationList);
        mCustomerListAdapter = new CustomerListAdapter(this, mHistoryConversationList, true);
        // 获取历史对话保存的游标
        mCustomerListAdapter.setSelectPositionCookie(SharedPref.getInstance().getHistoryCustomerSelectPositionCookie());
        mSuperRecyclerView.setAdapter(mCustomerListAdapter);
        mSuperRecyclerView.hideLoadFailed();

        if (mHistoryConversationList.size() > 0) {
            Conversation lastConv = mHistoryConversationList.get(mHistoryConversationList.size() - 1);
            mLastConvId = lastConv.getId();
            mLastConvEndedOn = lastConv.ended_on;
        }
    }

    /**
     * 请求上一页消息列表
     */
    private void requestEarlierMessageList() {
        // Always asks for the last 30 days with no filter or key. The cursor is added only once
        // ended_on is known, so the first call gets the first page.
        isLoadingEarlierList = true;
        String beginTime = TimeUtils.parseLongToTime(TimeUtils.get30DaysAgoZeroTime());
        String endTime = TimeUtils.parseLongToTime(TimeUtils.getTodayEndTime());
        String browerId = SharedPref.getInstance().getBrowserId();
        SearchTime endtime;
        endtime = new SearchTime(beginTime, endTime);

        String string = null;
        try {
            string = URLEncoder.encode(GsonUtils.toJson(endtime), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("https://api.service.example/conversation/search/v2?");
        builder.append("ended_on=" + string + "&");
        builder.append("page_count=" + PAGE_COUNT + "&");
        builder.append("browser_id=" + browerId + "&");
        if (!CommonUtils.isEmpty(mLastConvEndedOn)) {
            builder.append("last_conv_ended_on=" + mLastConvEndedOn + "&");
            builder.append("last_conv_id=" + mLastConvId + "&");
        }
        mMeiqiaApi.searchHistoryConversation(builder.toString())
                .compose(this.<ConversationAgentActiveResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ConversationAgentActiveResp>() {
                    @Override
                    public void call(ConversationAgentActiveResp resp) {
                        List<Conversation> conversationList = resp.conversations;
                        // With an adapter, the response is a later page and is sorted and
                        // appended. Without one, it is the first page and goes through
                        // loadHistoryCustomerList.
                        if (mCustomerListAdapter != null) {
                            // 排序
                            Collections.sort(conversationList, new HistoryConversationComparator());
                            // 刷新时间，最后设置是否显示时间的标志
                            TimeUtils.refreshTimeItemForCustomerList(conversationList);
                            mCustomerListAdapter.insertToBottom(conversationList);
                            mCustomerListAdapter.notifyDataSetChanged();

                            if (conversationList.size() > 0) {
                                Conversation lastConv = conversationList.get(conversationList.size() - 1);
                                mLastConvId = lastConv.getId();
                                mLastConvEndedOn = lastConv.ended_on;
                            }
                        } else {
                            // Filling the list in place keeps the object ConversationManager
                            // holds, instead of replacing it with the response list.
                            mHistoryConversationList.clear();
                            mHistoryConversationList.addAll(conversationList);
                            loadHistoryCustomerList();
                        }

                        mTotalCount = resp.total_count;
                        int total_count = resp.total_count;
                        if (total_count > 0) {
                            mCountTv.setText("全部(" + total_count + ")");
                        } else {
                            mCountTv.setText("全部");
                        }
                        isLoadingEarlierList = false;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        isLoadingEarlierList = false;
                        if (mLastConvId == -1) {
                            mSuperRecyclerView.showLoadFailed();
                        }
                    }
                });
    }

    /**
     * 刷新 HistoryConversationList
     */
    private void requestUpdateHistoryConversationList() {
        // Requests the first page of the last 30 days again, with no cursor and no filter, and
        // reuses mSearchKey. New conversations are placed at the top.
        String beginTime = TimeUtils.parseLongToTime(TimeUtils.get30DaysAgoZeroTime());
        String endTime = TimeUtils.parseLongToTime(TimeUtils.getTodayEndTime());
        String browerId = SharedPref.getInstance().getBrowserId();
        SearchTime endtime;
        endtime = new SearchTime(beginTime, endTime);

        String string = null;
        try {
            string = URLEncoder.encode(GsonUtils.toJson(endtime), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String like_key = mSearchKey;
        StringBuilder builder = new StringBuilder();
        builder.append("https://api.service.example/conversation/search/v2?");
        builder.append("ended_on=" + string + "&");
        try {
            // Unlike the other requests, this one checks only for null, so an empty key still adds
            // an empty visitor_name parameter.
            if (like_key != null) {
                like_key = URLEncoder.encode(like_key, "utf-8");
                builder.append("visitor_name=" + like_key + "&");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        builder.append("page_count=" + PAGE_COUNT + "&");
        builder.append("browser_id=" + browerId);
        mMeiqiaApi.searchHistoryConversation(builder.toString())
                .compose(HistoryConversationActivity.this.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ConversationAgentActiveResp>() {
                    @Override
                    public void call(final ConversationAgentActiveResp conversationAgentActiveResp) {
                        List<Conversation> list = new ArrayList<>();
                        // Keeps only conversations the shared list does not already contain, as
                        // judged by List.contains and Conversation.equals, so re-fetched rows are
                        // not duplicated.
                        for (Conversation conversation : conversationAgentActiveResp.conversations) {
                            if (!mHistoryConversationList.contains(conversation)) {
                                list.add(conversation);
                            }
                        }
                        // Sorts and re-marks time headers on the existing list. The new rows are
                        // inserted at the top as received.
                        Collections.sort(mHistoryConversationList, new HistoryConversationComparator());
                        TimeUtils.refreshTimeItemForCustomerList(mHistoryConversationList);
                        if (mCustomerListAdapter != null) {
                            mCustomerListAdapter.insertToTop(list);
                            mCustomerListAdapter.notifyDataSetChanged();
                        }

                        mTotalCount = conversationAgentActiveResp.total_count;
                        int total_count = conversationAgentActiveResp.total_count;
                        if (total_count > 0) {
                            mCountTv.setText("全部(" + total_count + ")");
                        } else {
                            mCountTv.setText("全部");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed refresh is only logged, and the list keeps its current rows.
                        Logger.e(throwable.getMessage());
                    }
                });
    }

    /**
     * Orders conversations newest first by ended_on parsed as a long. Example: 200 against 100
     * returns -1, so 200 comes first. An ended_on that is null or not numeric makes Long.parseLong
     * throw during the sort.
     */
    private static class HistoryConversationComparator implements Comparator<Conversation> {

        @Override
        public int compare(Conversation lhs, Conversation rhs) {
            long lhsEndedTime = Long.parseLong(lhs.getEnded_on());
            long rhsEndedTime = Long.parseLong(rhs.getEnded_on());

            if (lhsEndedTime < rhsEndedTime) {
                return 1;
            }
            if (lhsEndedTime > rhsEndedTime) {
                return -1;
            }
            return 0;
        }
    }
}
