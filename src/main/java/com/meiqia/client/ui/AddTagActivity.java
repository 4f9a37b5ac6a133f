/*
 * Lets the user tick or untick tags on the conversation held in
 * ClientInfoPopManager.sConversation, sending each change to the server. processLogic reads the
 * track id and conversation id from the intent, takes the conversation's tag id list, and feeds
 * all tags known to TagManager into TagAdapter. A row click shows a cancelable loading dialog and
 * calls addTag or remoteTag depending on whether that row's check icon is showing. On a successful
 * response the local id list is updated, an "event_update_conversation_attr" event is posted and
 * the rows are redrawn. The same event is posted again whenever the screen stops.
 */
package com.meiqia.client.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.meiqia.client.R;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.Tag;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.model.BaseResp;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.TagList;
import com.meiqia.client.ui.widget.ClientInfoPopManager;
import com.meiqia.client.ui.widget.TagGroup;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.ActivityEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AddTagActivity extends ToolbarActivity {
    RecyclerView recyclerView;
    TagAdapter tagAdapter;
    TagManager tagManager;
    List<Tag> tagList;

    /**
     * mTrackId and mCovnid come from the intent extras "track_id" and "id" (0 when absent) and are
     * sent with every add and remove request.
     */
    String mTrackId;
    int mCovnid;
    /**
     * Tag ids currently set on the conversation; may be null if the conversation has none, which
     * isChecked treats as nothing ticked, until the first successful add fills it.
     */
    ArrayList<Integer> mTagList;
    /**
     * Read from a static field on ClientInfoPopManager, so that field must be set before this
     * screen starts or getTags below fails.
     */
    Conversation conversation;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_tag);
        recyclerView = getViewById(R.id.recycler_view);
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(R.string.add_tag);

        tagManager = TagManager.getInstance(this);
        mTrackId = getIntent().getStringExtra("track_id");
        mCovnid = getIntent().getIntExtra("id", 0);
        conversation = ClientInfoPopManager.sConversation;
        mTagList = conversation.getTags();
        tagList = tagManager.getTagList();

        // With no known tags the empty placeholder is shown and the list hidden; the adapter is
        // still attached either way.
        if (tagList.size() == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        tagAdapter = new TagAdapter(tagList);
        recyclerView.setAdapter(tagAdapter);
    }

    @Override
    protected void onStop() {
        // Posted on every stop, whether or not anything changed, so subscribers of that string
        // event refresh the conversation's attributes.
        EventBus.getDefault().post("event_update_conversation_attr");
        super.onStop();
    }

    /**
     * Handles string events on the main thread; "customer_list_update" reloads all tags from
     * TagManager into the adapter without touching the empty placeholder.
     */
    public void onEventMainThread(String event) {
        if ("customer_list_update".equals(event)) {
            tagAdapter.updateList(tagManager.getTagList());
        }
    }

    private boolean isChecked(int tagId) {
        // A null id list means no tag is ticked.
        return mTagList != null && mTagList.contains(tagId);
    }

    private void addTag(final int tagId) {
        // Request body: browser id from shared preferences, the conversation id and the tag id.
        ApiParams apiParams = new ApiParams();
        apiParams.put("browser_id", mSharedPreference.getBrowserId());
        apiParams.put("conv_id", mCovnid);
        apiParams.put("tag_id", tagId);

        // The request is unsubscribed when the activity is destroyed, runs on the IO scheduler,
        // and its callbacks run on the main thread where the views are touched.
        mMeiqiaApi.addTag(mTrackId, apiParams).compose(this.<BaseResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseResp>() {
                    @Override
                    public void call(BaseResp baseResp) {
                        dismissLoadingDialog();
                        // A response that is not successful leaves the list unchanged and shows no
                        // message; the adapter is still refreshed below.
                        if (baseResp.isSuccess()) {
                            // If the conversation had no tag list, give it an empty TagList and
                            // re-read it so mTagList is no longer null before the id is added.
                            if (mTagList == null) {
                                conversation.setTags(new TagList());
                                mTagList = conversation.getTags();
                            }
                            // Keeps the id from being added twice if the same tag is added again.
                            if (!mTagList.contains(tagId)) {
                                mTagList.add(tagId);
                            }

                            EventBus.getDefault().post("event_update_conversation_attr");
                        }

                        // Rebinding redraws every check icon from mTagList, which is what flips
                        // the tapped row.
                        if (tagAdapter != null) {
                            tagAdapter.notifyDataSetChanged();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        dismissLoadingDialog();
                        // Any error in the request leaves the tag list as it was and tells the
                        // user with a toast.
                        Toast.makeText(AddTagActivity.this, R.string.add_tag_fail, Toast.LENGTH_SHORT).show();
                        Logger.e(throwable.getMessage());
                    }
                });
    }

    /**
     * Asks the server to remove tagId from the conversation; on success drops the id from mTagList
     * and posts the same update event as addTag.
     */
    private void remoteTag(final int tagId) {
        mMeiqiaApi.removeTag(mTrackId, tagId, mCovnid).compose(this.<BaseResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseResp>() {
                    @Override
                    public void call(BaseResp baseResp) {
                        dismissLoadingDialog();
                        if (baseResp.isSuccess()) {
                            // The Integer cast selects remove(Object); without it remove(int)
                            // would treat the id as an index, so tag id 3 would drop the fourth
                            // element instead of the value 3.
                            mTagList.remove((Integer)tagId);
                            EventBus.getDefault().post("event_update_conversation_attr");
                        }

                        if (tagAdapter != null) {
                            tagAdapter.notifyDataSetChanged();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        dismissLoadingDialog();
                        Toast.makeText(AddTagActivity.this, R.string.remote_tag_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Lists every known tag and ticks those whose id is in the activity's mTagList; it keeps no
     * selection of its own.
     */
    public class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Tag> tagList;

        public TagAdapter(List<Tag> tagList) {
            this.tagList = tagList;
        }

        /**
         * Replaces the backing list reference and redraws every row.
         */
        public void updateList(List<Tag> tagList) {
            this.tagList = tagList;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.item_add_tag, parent, false);
            return new TagViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Tag tag = tagList.get(position);
            final TagViewHolder tagViewHolder = (TagViewHolder) holder;
            // A new listener is set on each bind so it captures the tag now shown in this possibly
            // recycled row.
            tagViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelable, so the user can dismiss it while the request runs; both
                    // callbacks dismiss it as well.
                    showLoadingDialog("", true);
                    // The icon's visibility, set in the last bind from isChecked, decides the
                    // direction: shown means remove, hidden means add.
                    boolean oldState = tagViewHolder.checkIv.isShown();
                    if (oldState) {
                        remoteTag(tag.getId());
                    } else {
                        addTag(tag.getId());
                    }
                }
            });
            tagViewHolder.rootView.setTag(position);
            tagViewHolder.tagGroup.setTag(tag);

            // Both branches set visibility explicitly because the holder may be reused from a row
            // in the opposite state.
            if (isChecked(tag.getId())) {
                tagViewHolder.checkIv.setVisibility(View.VISIBLE);
            } else {
                tagViewHolder.checkIv.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return tagList.size();
        }

        /**
         * Looks up the row's views once per inflated item so later binds reuse them.
         */
        private class TagViewHolder extends RecyclerView.ViewHolder {
            TagGroup tagGroup;
            ImageView checkIv;
            View rootView;

            public TagViewHolder(View itemView) {
                super(itemView);
                tagGroup = (TagGroup) itemView.findViewById(R.id.tag_group);
                checkIv = (ImageView) itemView.findViewById(R.id.check_iv);
                rootView = itemView;
            }
        }
    }
}
