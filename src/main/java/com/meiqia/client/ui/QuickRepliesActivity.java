/*
 * Shows the agent's quick replies as one flat list in which each group header is followed by its
 * replies, and returns the chosen reply to the activity that started it. The cached list is shown
 * first, then replaced by a server fetch that is flattened, saved back to the repository and
 * displayed. Typing in the toolbar search filters that same in-memory list on an IO thread and
 * swaps the adapter data, and clearing the query restores the full list. Plain text replies are
 * returned directly, while rich text replies go through a display screen whose result is forwarded
 * to the caller.
 */
package com.meiqia.client.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.R;
import com.meiqia.client.model.QuickReply;
import com.meiqia.client.model.QuickReplyGroup;
import com.meiqia.client.network.model.QuickReplyRes;
import com.meiqia.client.stroage.QuickReplyItemRepositoryImpl;
import com.meiqia.client.stroage.model.QuickReplyViewItem;
import com.meiqia.client.stroage.repository.QuickReplyItemRepository;
import com.meiqia.client.ui.adapter.QuickRepliesAdapter;
import com.meiqia.client.ui.decoration.DividerDecoration;
import com.meiqia.client.utils.LogUtils;
import com.trello.rxlifecycle.ActivityEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class QuickRepliesActivity extends ToolbarActivity implements QuickRepliesAdapter.OnItemClickListener {
    private SuperRecyclerView superRecyclerView;
    /**
     * Full, unfiltered list (cache or latest server result); search reads from it and an empty
     * query or a search error puts it back in the adapter.
     */
    private List<QuickReplyViewItem> replyViewItems;
    private QuickRepliesAdapter repliesAdapter;
    /**
     * Request code that marks results coming back from the rich text display screen in
     * onActivityResult.
     */
    private static final int REQUEST_DISPLAY_RICH_CONTENT = 1;
    private QuickReplyItemRepository mReplyItemRepository = new QuickReplyItemRepositoryImpl();
    /**
     * Latest search pipeline, kept so that each new keystroke or a cleared query can cancel the
     * previous one before its result lands.
     */
    private Subscription mSearchSubscription;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_quick_replies);

        superRecyclerView = getViewById(R.id.list);
        superRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        superRecyclerView.addItemDecoration(new DividerDecoration(this));
        repliesAdapter = new QuickRepliesAdapter(this);
        superRecyclerView.setAdapter(repliesAdapter);
        repliesAdapter.setOnItemClickListener(this);
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // Cached items are shown before the network call so the list is not blank while waiting;
        // the server result later overwrites them.
        setTitle(R.string.canned_replies);

        // 首先加载本地缓存数据
        replyViewItems = mReplyItemRepository.getQuickReplies();
        if (replyViewItems != null && replyViewItems.size() > 0) {
            repliesAdapter.setItemDatas(replyViewItems);
            repliesAdapter.notifyDataSetChanged();
        }

        // 从服务器获取最新数据
        obtainRepliesFromServer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_canned_replies, menu);
        addSearchView(menu);
        return true;
    }

    private void addSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Without an unbounded max width the expanded search view keeps the platform's default
            // width limit.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setQueryHint(getString(R.string.search_reply_hint));
        }

        // 设置 cursor 颜色，因为 style 无法设置颜色
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        // Writes TextView's private cursor drawable field through reflection; any exception is
        // swallowed, so the default cursor simply stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.search_cursor);
        } catch (Exception e) {
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves submit to the default handling; filtering happens on
                    // each text change instead.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    if (!TextUtils.isEmpty(s)) {
                        doSearch(s);
                    } else {
                        // Cancels a pending search so its result cannot replace the restored full
                        // list.
                        if (mSearchSubscription != null) {
                            mSearchSubscription.unsubscribe();
                        }
                        repliesAdapter.setItemDatas(replyViewItems);
                        repliesAdapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onContentItemClicked(QuickReplyViewItem replyViewItem) {
        if (replyViewItem != null) {
            // Items whose type is neither "text" nor "rich_text" are ignored and the screen stays
            // open.
            if (TextUtils.equals("text", replyViewItem.getContent_type())) {
                // 纯文本跳转到聊天框
                Intent intent = new Intent().putExtra("reply_content", replyViewItem.getContent());
                setResult(RESULT_OK, intent);
                finish();
            } else if (TextUtils.equals("rich_text", replyViewItem.getContent_type())) {
                // 富文本跳转到富文本展示界面
                Intent intent = new Intent(this, QuickRepliesRichTextDisplayActivity.class)
                        .putExtra("content", replyViewItem.getRich_content())
                        .putExtra("title", replyViewItem.getTitle());
                startActivityForResult(intent, REQUEST_DISPLAY_RICH_CONTENT);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from the rich text screen is forwarded; a back press there (no
        // RESULT_OK) leaves this list open.
        if (requestCode == REQUEST_DISPLAY_RICH_CONTENT && resultCode == RESULT_OK && data != null) {
            String replyContent = data.getStringExtra("content");

            // Same "reply_content" key as the plain text path, with "rich_content" set to true so
            // the caller can tell the two apart.
            Intent intent = new Intent()
                    .putExtra("rich_content", true)
                    .putExtra("reply_content", replyContent);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Matching is a case sensitive substring test on title, content or parent group name. A
     * matched reply (type 1) is preceded by a header for its group unless a type 0 item with that
     * title is already in the result. E.g. with [Greet(0), Hi(1), Hello(1)], query "lo" matches
     * only Hello, giving [Greet header, Hello]; query "Greet" matches the group and then both
     * replies through their parent, giving [Greet, Hi, Hello] with no extra header.
     */
    private void doSearch(final String s) {
        if (mSearchSubscription != null) {
            mSearchSubscription.unsubscribe();
        }
        mSearchSubscription = Observable.just(s)
                .map(new Func1<String, List<QuickReplyViewItem>>() {
                    @Override
                    public List<QuickReplyViewItem> call(String s) {
                        List<QuickReplyViewItem> searchResult = new ArrayList<>();
                        List<QuickReplyViewItem> itemDatas = replyViewItems;
                        if (itemDatas != null) {
                            for (int i = 0; i < itemDatas.size(); i++) {
                                QuickReplyViewItem reply = itemDatas.get(i);
                                if (reply.getTitle().contains(s)
                                        || (reply.getContent() != null && reply.getContent().contains(s))
                                        || (reply.getParent() != null && reply.getParent().contains(s))) {

                                    /**
                                     * 1、如果找到的是分组条目，那么其内的具体 reply 也肯定符合搜索字符串的
                                     * 2、反之，如果找到的是 reply，那么只要即前的条目不是 group，那么其所在的 group 也需要显示的
                                     */

                                    if (searchResult.size() > 0 && reply.getItemType() == 1) {
                                        // 判断前面是否包含分组，不包含则需要添加
                                        boolean isFoundGroup = false;
                                        for (QuickReplyViewItem result : searchResult) {
                                            if (result.getItemType() == 0 && result.getTitle().equals(reply.getParent())) {
                                                isFoundGroup = true;
                                            }
                                        }
                                        if (!isFoundGroup) {
                                            // A new header item is built from the parent name
                                            // rather than reusing the original group item.
                                            searchResult.add(new QuickReplyViewItem(reply.getParent()));
                                        }

                                    } else if (reply.getItemType() == 1) {
                                        // 找到了具体的 reply，则显示其分组
                                        QuickReplyViewItem viewItem = new QuickReplyViewItem(reply.getParent());
                                        searchResult.add(viewItem);
                                    }

                                    // 添加搜索结果
                                    searchResult.add(reply);
                                }
                            }
                        }
                        return searchResult;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<QuickReplyViewItem>>() {
                    @Override
                    public void call(List<QuickReplyViewItem> quickReplyViewItems) {
                        repliesAdapter.setItemDatas(quickReplyViewItems);
                        repliesAdapter.notifyDataSetChanged();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On any failure the full list is shown again rather than an empty or
                        // stale filter.
                        repliesAdapter.setItemDatas(replyViewItems);
                        repliesAdapter.notifyDataSetChanged();
                    }
                });
    }

    private void obtainRepliesFromServer() {
        // Progress shows only when there is nothing cached to display; both success and error hide
        // it and show the recycler. Results are delivered on the main thread and stop once the
        // activity is destroyed.
        mMeiqiaApi
                .getQuickReplies()
                .compose(this.<QuickReplyRes>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (replyViewItems == null || replyViewItems.isEmpty()) {
                            superRecyclerView.showProgress();
                        }
                    }
                })
                .compose(this.<QuickReplyRes>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<QuickReplyRes>() {
                    @Override
                    public void call(QuickReplyRes replyRes) {
                        superRecyclerView.hideProgress();
                        superRecyclerView.showRecycler();
                        constructDataAndShowList(replyRes);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LogUtils.e(TAG, throwable.getMessage());
                        superRecyclerView.hideProgress();
                        superRecyclerView.showRecycler();
                    }
                });
    }

    /**
     * Rebuilds the list in order: agent groups first, then enterprise groups, each header
     * immediately followed by its replies. E.g. agent group "A" with two replies and enterprise
     * group "B" with none gives [A, a1, a2, B]. Groups are added even when they have no replies,
     * and a null or empty group list just contributes nothing.
     */
    private void constructDataAndShowList(QuickReplyRes replyRes) {
        replyViewItems = new ArrayList<>();
        List<QuickReplyGroup> agentQuickReplyGroup = replyRes.getAgentQuickReplyGroup();
        if (agentQuickReplyGroup != null && agentQuickReplyGroup.size() != 0) {
            for (QuickReplyGroup group : agentQuickReplyGroup) {
                // 添加分组项
                QuickReplyViewItem viewItem = new QuickReplyViewItem(group.getTitle());
                replyViewItems.add(viewItem);

                List<QuickReply> quickReplies = group.getQuick_replies();
                if (quickReplies != null) {
                    for (QuickReply reply : quickReplies) {
                        // The group title set as parent lets search match replies by group name
                        // and find their header.
                        reply.setParent(group.getTitle());
                        replyViewItems.add(new QuickReplyViewItem(reply));
                    }
                }
            }
        }

        List<QuickReplyGroup> entQuickReplyGroup = replyRes.getEntQuickReplyGroup();
        if (entQuickReplyGroup != null && entQuickReplyGroup.size() != 0) {
            for (QuickReplyGroup group : entQuickReplyGroup) {
                QuickReplyViewItem viewItem = new QuickReplyViewItem(group.getTitle());
                replyViewItems.add(viewItem);

                List<QuickReply> quickReplies = group.getQuick_replies();
                if (quickReplies != null) {
                    for (QuickReply reply : quickReplies) {
                        reply.setParent(group.getTitle());
                        replyViewItems.add(new QuickReplyViewItem(reply));
                    }
                }
            }
        }

        // Saving runs on its own thread so storage work stays off the main thread; the adapter is
        // updated right away without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mReplyItemRepository.saveQuickReplies(replyViewItems);
            }
        }).start();

        repliesAdapter.setItemDatas(replyViewItems);
        repliesAdapter.notifyDataSetChanged();
    }
}
