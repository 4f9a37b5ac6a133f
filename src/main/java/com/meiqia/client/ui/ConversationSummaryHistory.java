/*
 * Shows the summaries written for one visitor's conversations as a scrolling list and lets each
 * summary's text and tags be edited. A first request fetches every conversation id that has a
 * summary into convIds, and later requests fetch summary details for slices of that array. The
 * slice shown is the index range [topPosition, bottomPosition): it starts as a small window around
 * the conversation passed in, grows at the end when the list is scrolled to its last row, and
 * grows at the front on pull-to-refresh. Editing opens a dialog whose tag selection lives in
 * summaryTagList and can be replaced by the tag picker's result through onActivityResult before
 * the edit is sent.
 */
package com.meiqia.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.ConversationSummary;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.model.BaseResp;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.widget.TagGroup;
import com.meiqia.client.utils.SimpleTextWatcher;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.client.utils.ToastUtil;
import com.orhanobut.logger.Logger;
import com.squareup.picasso.Picasso;
import com.trello.rxlifecycle.ActivityEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ConversationSummaryHistory extends ToolbarActivity {
    private String track_id;
    private int conv_id;
    /**
     * Every conversation id that has a summary, in server order; the window indices below point
     * into this array.
     */
    private int[] convIds;
    private View mLoadingProgressBar;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BaseQuickAdapter mAdapter;
    /**
     * Backing list shared with mAdapter, so every add must be followed by the matching adapter
     * notify call.
     */
    private List<ConversationSummary> conversationSummaryList = new ArrayList<>();
    private List<Integer> tagList;
    /**
     * True while a loadMore request is running, so a second idle scroll event does not start an
     * overlapping request.
     */
    private boolean isLoadingEarlierList;
    /**
     * Set once bottomPosition reaches convIds.length; from then on, scrolling to the end no longer
     * triggers loadMore.
     */
    private boolean isNoMoreEarlierConversation;
    /**
     * Inclusive start index in convIds of the summaries already loaded; pull-to-refresh lowers it
     * toward 0.
     */
    private int topPosition = 0;
    /**
     * Exclusive end index in convIds of the loaded summaries; loadMore raises it toward
     * convIds.length.
     */
    private int bottomPosition = 0;
    /**
     * Adapter position of the last visible row, kept current by onScrolled and read when scrolling
     * stops.
     */
    private int mLastVisibleItem;
    /**
     * Tag view inside the most recently opened edit dialog, or null before any dialog has been
     * opened; the tag picker's result is drawn into it.
     */
    private TagGroup tagGroup;
    /**
     * Tags selected in the open edit dialog; this is the list sent with the edit and the one
     * passed to the tag picker.
     */
    private ArrayList<Integer> summaryTagList = new ArrayList<>();

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_conversation_history_summary);

        mLoadingProgressBar = findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // A LinearLayoutManager is required, because the scroll listener casts the layout manager
        // to that type.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void setListener() {
        // Binds one summary per row: agent, text, time, tags, a marker for the conversation this
        // screen was opened for, and an edit button.
        mAdapter = new BaseQuickAdapter<ConversationSummary, BaseViewHolder>(R.layout.item_history_summary, conversationSummaryList) {
            @Override
            protected void convert(BaseViewHolder helper, ConversationSummary item) {
                MAgent agentById = MQApplication.getInstance().getAgentById(item.getAgent_id());
                // The agent name and avatar come from the local agent. An unknown agent gets a
                // blank name and the default avatar.
                if (agentById != null) {
                    helper.setText(R.id.agentNameTv, agentById.getNickname());
                    ImageView avatarIv = (ImageView) helper.getView(R.id.agentAvatarImg);
                    Picasso.with(ConversationSummaryHistory.this).load(agentById.getAvatar()).placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar).into(avatarIv);
                } else {
                    helper.setText(R.id.agentNameTv, "");
                    ImageView avatarIv = (ImageView) helper.getView(R.id.agentAvatarImg);
                    Picasso.with(ConversationSummaryHistory.this).cancelRequest(avatarIv);
                    avatarIv.setImageResource(R.drawable.ic_default_avatar);
                }

                helper.setText(R.id.content, item.getContent());
                // updated_at is parsed from its string form into a date, and its millisecond time
                // is formatted for display.
                helper.setText(R.id.timeTv, TimeUtils.parseTime(TimeUtils.getDateFromString(item.getUpdated_at()).getTime()));
                // 标签
                TagGroup tagGroup = helper.getView(R.id.tag_group);
                // The item's tag ids arrive as an int array and are boxed into a list, because
                // TagGroup.setTags takes a List<Integer>.
                List<Integer> tagList = new ArrayList<Integer>();
                for (int tagId : item.getTag_ids()) {
                    tagList.add(tagId);
                }
                tagGroup.setTags(TagManager.getInstance(ConversationSummaryHistory.this).getTagList(), tagList, 12);

                // The marker shows only on the row whose conv_id equals the conv_id passed in the
                // intent.
                helper.setVisible(R.id.current_summery_iv, item.getConv_id() == conv_id ? true : false);
                // The listener is set again on every bind, so a recycled row always edits the item
                // it currently shows.
                helper.getView(R.id.edit_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editSummary(item);
                    }
                });
            }
        };
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next slice only when scrolling has stopped, the last adapter row is
                // visible, and no load is running or left to do.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mLastVisibleItem + 1 == mAdapter.getItemCount()
                        && !(isLoadingEarlierList || isNoMoreEarlierConversation)) {
                    loadMore();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The index of the last visible row is recorded on every scroll so that
                // onScrollStateChanged can compare it with the item count.
                mLastVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });

    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(R.string.history_summary);
        track_id = getIntent().getStringExtra("track_id");
        // Defaults to 0 when the extra is missing; getPositionByConvId then also falls back to
        // index 0 unless some id in convIds is 0.
        conv_id = getIntent().getIntExtra("conv_id", 0);
        tagList = getIntent().getIntegerArrayListExtra("tag_list");
        // Loading starts here; the detail requests depend on convIds, which only this call fills
        // in.
        requestSummaryConvIds(track_id);
    }


    /**
     * 网络请求 获取该访客有小结的对话 id 列表
     */
    private void requestSummaryConvIds(String track_id) {
        // bindUntilEvent(DESTROY) unsubscribes when the activity is destroyed, so results arriving
        // later do not touch its views; the same is done for every request below.
        mMeiqiaApi.getSummaryConvIds(track_id)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<org.json.JSONObject>() {
                    @Override
                    public void call(org.json.JSONObject result) {
                        JSONArray convIdArray = result.optJSONArray("conv_ids");
                        // With no conversation ids there is nothing to show, so the screen shows a
                        // toast and closes instead of showing an empty list.
                        if (convIdArray.length() == 0) {
                            showNoHistoryDialog();
                        } else {
                            // The JSON array is copied into a plain int array, which the windowing
                            // code slices with Arrays.copyOfRange.
                            convIds = new int[convIdArray.length()];
                            for (int i = 0; i < convIdArray.length(); i++) {
                                convIds[i] = convIdArray.optInt(i);
                            }
                            requestFirstSummaryDetails();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastUtil.show("请求错误 " + throwable.getMessage());
                        // Any failure to fetch the id list shows a toast with the error message,
                        // closes the screen, and logs the error type.
                        ConversationSummaryHistory.this.finish();
                        Logger.e(throwable.getMessage() + " " + throwable.getClass().getSimpleName());
                    }
                });
    }

    /**
     * 获取第一页 小结列表
     */
    private void requestFirstSummaryDetails() {
        // The first window runs from four before the current conversation's index to four after
        // it, clamped to the array. For example, with 20 ids and the current one at index 10, from
        // = 6 and to = 14, which fetches indices 6 to 13. At index 2 the window becomes 0 to 6.
        int position = getPositionByConvId(conv_id);
        int from = position - 4;
        if (from < 0) {
            from = 0;
        }
        int to = position + 4;
        if (to > convIds.length) {
            to = convIds.length;
        }
        // These bounds are stored before the request, so updateLoadMoreState and the later loads
        // extend from them.
        topPosition = from;
        bottomPosition = to;
        int[] ids = Arrays.copyOfRange(convIds, from, to);
        ApiParams apiParams = new ApiParams();
        apiParams.put("conv_ids", ids);
        mMeiqiaApi.getSummaryDetails(apiParams)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<org.json.JSONObject>() {
                    @Override
                    public void call(org.json.JSONObject result) {

                        // Each summary object is turned back into a string and parsed by Gson into
                        // a ConversationSummary, keeping the server's order.
                        JSONArray summaryArray = result.optJSONArray("summaries");
                        for (int i = 0; i < summaryArray.length(); i++) {
                            org.json.JSONObject summaryObj = summaryArray.optJSONObject(i);
                            Gson gson = new Gson();
                            ConversationSummary conversationSummary = gson.fromJson(summaryObj.toString(), ConversationSummary.class);
                            conversationSummaryList.add(conversationSummary);
                        }
                        mLoadingProgressBar.setVisibility(View.GONE);
                        mAdapter.notifyDataSetChanged();
                        // Decides from the new bounds whether scrolling to the end and
                        // pull-to-refresh still have anything to load.
                        updateLoadMoreState();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastUtil.show("请求错误 " + throwable.getMessage());
                        ConversationSummaryHistory.this.finish();
                        Logger.e(throwable.getMessage() + " " + throwable.getClass().getSimpleName());
                    }
                });
    }

    /**
     * Returns the index of the first matching id, or 0 when no id matches, so the first window
     * then starts at the beginning of the array.
     */
    private int getPositionByConvId(long convId) {
        int position = 0;
        for (int i = 0; i < convIds.length; i++) {
            if (convIds[i] == convId) {
                position = i;
                break;
            }
        }
        return position;
    }

    private void updateLoadMoreState() {
        // Reaching the end of convIds stops further loadMore calls; the flag is never cleared.
        boolean hasMoreBottom = bottomPosition != convIds.length;
        if (!hasMoreBottom) {
            isNoMoreEarlierConversation = true;
        }
        // Pull-to-refresh is wired only while ids before topPosition remain, and each call
        // installs a new listener that replaces the previous one.
        boolean hasMoreTop = topPosition != 0;
        if (hasMoreTop) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Each refresh moves topPosition back by up to ten and fetches [newTop,
                    // oldTop). For example, top 6 becomes 0 and ids 0 to 5 are fetched.
                    int to = topPosition;
                    topPosition = topPosition - 10;
                    if (topPosition < 0) {
                        topPosition = 0;
                    }
                    int[] ids = Arrays.copyOfRange(convIds, topPosition, to);
                    ApiParams apiParams = new ApiParams();
                    apiParams.put("conv_ids", ids);
                    mMeiqiaApi.getSummaryDetails(apiParams)
                            .compose(bindUntilEvent(ActivityEvent.DESTROY))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<org.json.JSONObject>() {
                                @Override
                                public void call(org.json.JSONObject result) {
                                    List<ConversationSummary> newList = new ArrayList<ConversationSummary>();
                                    JSONArray summaryArray = result.optJSONArray("summaries");
                                    for (int i = 0; i < summaryArray.length(); i++) {
                                        org.json.JSONObject summaryObj = summaryArray.optJSONObject(i);
                                        Gson gson = new Gson();
                                        ConversationSummary conversationSummary = gson.fromJson(summaryObj.toString(), ConversationSummary.class);
                                        newList.add(conversationSummary);
                                    }
                                    // Older-by-index summaries are inserted at the front, and only
                                    // that range is notified, so the rows already shown keep their
                                    // state.
                                    conversationSummaryList.addAll(0, newList);
                                    mAdapter.notifyItemRangeInserted(0, newList.size());
                                    swipeRefreshLayout.setRefreshing(false);
                                    // Re-checking after the insert disables pull-to-refresh once
                                    // topPosition has reached 0.
                                    updateLoadMoreState();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    ToastUtil.show("请求错误 " + throwable.getMessage());
                                    ConversationSummaryHistory.this.finish();
                                    Logger.e(throwable.getMessage() + " " + throwable.getClass().getSimpleName());
                                }
                            });
                }
            });
        } else {
            // With nothing above the window, the swipe gesture is turned off and any spinner that
            // is showing is stopped.
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fetches the next slice of up to ten ids after bottomPosition. For example, with 20 ids and
     * bottom at 14, bottom becomes 20 and ids 14 to 19 are fetched.
     */
    private void loadMore() {
        isLoadingEarlierList = true;
        // The old bound is kept because bottomPosition is advanced before the request and the
        // slice must start where the last one ended.
        int oldBottomPosition = bottomPosition;
        bottomPosition = bottomPosition + 10;
        if (bottomPosition > convIds.length) {
            bottomPosition = convIds.length;
        }
        int[] ids = Arrays.copyOfRange(convIds, oldBottomPosition, bottomPosition);
        ApiParams apiParams = new ApiParams();
        apiParams.put("conv_ids", ids);
        mMeiqiaApi.getSummaryDetails(apiParams)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<org.json.JSONObject>() {
                    @Override
                    public void call(org.json.JSONObject result) {
                        List<ConversationSummary> newList = new ArrayList<ConversationSummary>();
                        JSONArray summaryArray = result.optJSONArray("summaries");
                        for (int i = 0; i < summaryArray.length(); i++) {
                            org.json.JSONObject summaryObj = summaryArray.optJSONObject(i);
                            Gson gson = new Gson();
                            ConversationSummary conversationSummary = gson.fromJson(summaryObj.toString(), ConversationSummary.class);
                            newList.add(conversationSummary);
                        }
                        // The size before the append is the first new adapter position, so only
                        // the appended range is notified.
                        int start = conversationSummaryList.size();
                        conversationSummaryList.addAll(newList);
                        mAdapter.notifyItemRangeInserted(start, newList.size());
                        updateLoadMoreState();
                        // The flag is cleared only after updateLoadMoreState, so the end-of-list
                        // flag is already set when loading is allowed again.
                        isLoadingEarlierList = false;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The flag is also cleared on failure, before the screen closes.
                        isLoadingEarlierList = false;
                        ToastUtil.show("请求错误 " + throwable.getMessage());
                        ConversationSummaryHistory.this.finish();
                        Logger.e(throwable.getMessage() + " " + throwable.getClass().getSimpleName());
                    }
                });
    }

    /**
     * Called when the visitor has no summarised conversations: it shows a toast and closes the
     * screen.
     */
    private void showNoHistoryDialog() {
        ToastUtil.show("当前对话没有历史小结");
        ConversationSummaryHistory.this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the tag picker is handled; the chosen tags replace the
        // dialog's selection.
        if (requestCode == ConversationSummaryAddTagActivity.REQUEST_SUMMARY_TAG_ADD
                && resultCode == Activity.RESULT_OK) {
            ArrayList<Integer> tagList = data.getIntegerArrayListExtra("tag_list");
            updateSummaryDialog(tagList);

        }
    }

    private void updateSummaryDialog(ArrayList<Integer> list) {
        // This replaces the list object itself, and the dialog's confirm handler reads the field
        // when the button is pressed, so the new tags are the ones sent.
        this.summaryTagList = list;
        // tagGroup is null until editSummary has run at least once.
        if (tagGroup != null) {
            tagGroup.setTags(TagManager.getInstance(this).getTagList(), list, 12);
        }
    }

    /**
     * Opens an edit dialog filled with the summary's current text and tags. On confirm it sends
     * the edit and, if the request succeeds, writes the new values into this same item so the list
     * row updates.
     */
    private void editSummary(ConversationSummary conversationSummary) {
        View createSummaryView = LayoutInflater.from(this).inflate(R.layout.dialog_create_summary, null);
        final TextView currentNumTv = (TextView) createSummaryView.findViewById(R.id.current_tv);
        final EditText editText = (EditText) createSummaryView.findViewById(R.id.edit);
        editText.setText(conversationSummary.getContent());
        // The counter and the cursor position are set only when there is existing text; the cursor
        // is placed at the end of the text.
        if (!TextUtils.isEmpty(conversationSummary.getContent())) {
            currentNumTv.setText(conversationSummary.getContent().length() + "");
        }
        if (!TextUtils.isEmpty(conversationSummary.getContent())) {
            editText.setSelection(conversationSummary.getContent().length());
        }
        // Input is capped at 200 characters, and the watcher below keeps the counter equal to the
        // current length.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int currentNumLength = s.length();
                currentNumTv.setText(currentNumLength + "");
            }
        });

        View addTagBtn = createSummaryView.findViewById(R.id.add_tag_btn);
        addTagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConversationSummaryHistory.this, ConversationSummaryAddTagActivity.class);
                // The current selection is passed to the picker, so the picker can show which tags
                // are already chosen.
                intent.putIntegerArrayListExtra("tag_list", summaryTagList);
                startActivityForResult(intent, ConversationSummaryAddTagActivity.REQUEST_SUMMARY_TAG_ADD);
            }
        });
        tagGroup = (TagGroup) createSummaryView.findViewById(R.id.tag_group);
        // The shared list is cleared and refilled from this summary, so tags left from a
        // previously edited summary do not carry over.
        summaryTagList.clear();
        for (int tagId : conversationSummary.getTag_ids()) {
            summaryTagList.add(tagId);
        }
        tagGroup.setTags(TagManager.getInstance(this).getTagList(), summaryTagList, 12);
        new MaterialDialog.Builder(this)
                .customView(createSummaryView, false)
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        final String content = editText.getText().toString();
                        // At least one of tags or text must be present; if both are empty, a toast
                        // is shown and no request is sent.
                        if (summaryTagList.size() == 0 && TextUtils.isEmpty(content)) {
                            Toast.makeText(ConversationSummaryHistory.this, "标签和小结不允许同时为空", Toast.LENGTH_SHORT).show();
                        } else {
                            ApiParams params = new ApiParams();
                            params.put("content", content);
                            // tag_ids is added to the request only when tags are selected;
                            // otherwise it is omitted, and the empty array is kept for the local
                            // update.
                            int[] tagIds = new int[0];
                            if (summaryTagList.size() != 0) {
                                tagIds = new int[summaryTagList.size()];
                                for (int i = 0; i < summaryTagList.size(); i++) {
                                    int id = summaryTagList.get(i);
                                    tagIds[i] = id;
                                }
                                params.put("tag_ids", tagIds);
                            }

                            // A final copy is needed because the success callback captures it, and
                            // it holds the tags that were actually sent.
                            final int[] finalTagIds = tagIds;
                            mMeiqiaApi.editSummary(conversationSummary.getConv_id(), params).compose(bindUntilEvent(ActivityEvent.DESTROY))
                                    .subscribeOn(Schedulers.io())
                                    .doOnSubscribe(new Action0() {
                                        @Override
                                        public void call() {
                                            ConversationSummaryHistory.this.showLoadingDialog(-1);
                                        }
                                    }).compose(bindUntilEvent(ActivityEvent.DESTROY))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<BaseResp>() {
                                        @Override
                                        public void call(BaseResp res) {
                                            dismissLoadingDialog();
                                            // The local item is changed only after the server
                                            // reports success, and the whole list is then redrawn
                                            // so the edited row shows its new text and tags.
                                            if (res.isSuccess()) {
                                                ToastUtil.show("小结修改成功");
                                                conversationSummary.setContent(content);
                                                conversationSummary.setTag_ids(finalTagIds);
                                                mAdapter.notifyDataSetChanged();
                                            } else {
                                                ToastUtil.show("小结修改失败");
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            dismissLoadingDialog();
                                            ToastUtil.show("小结修改失败");
                                        }
                                    });
                        }
                    }
                })
                .negativeText("取消")
                .show();
    }
}
