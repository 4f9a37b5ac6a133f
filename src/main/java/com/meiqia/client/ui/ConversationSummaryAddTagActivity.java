/*
 * Lets the user pick tags for a conversation summary locally, without any network call, and hands
 * the choice back to the caller. processLogic reads the tag ids in the "tag_list" extra, using an
 * empty list if it is absent, and lists every tag known to TagManager. Tapping a row adds or
 * removes its id in mTagList and redraws the rows. finish always returns RESULT_OK with the
 * current ids under the same "tag_list" key, so leaving by back or by the toolbar home button
 * still delivers the selection.
 */
package com.meiqia.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meiqia.client.R;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.Tag;
import com.meiqia.client.ui.widget.TagGroup;

import java.util.ArrayList;
import java.util.List;

public class ConversationSummaryAddTagActivity extends ToolbarActivity {
    public static int REQUEST_SUMMARY_TAG_ADD = 11;
    RecyclerView recyclerView;
    TagAdapter tagAdapter;
    TagManager tagManager;
    List<Tag> tagList;

    /**
     * Selected tag ids; never null once processLogic has run, and returned to the caller in
     * finish.
     */
    ArrayList<Integer> mTagList;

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
        mTagList = getIntent().getIntegerArrayListExtra("tag_list");
        // A missing extra starts with nothing ticked and keeps later add, remove and finish calls
        // from working on null.
        if (mTagList == null) {
            mTagList = new ArrayList<>();
        }

        tagList = tagManager.getTagList();

        // The empty placeholder replaces the list when there are no tags; the adapter is attached
        // regardless.
        if (tagList.size() == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        tagAdapter = new TagAdapter(tagList);
        recyclerView.setAdapter(tagAdapter);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("tag_list", mTagList);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Reloads the tags and, unlike the first load, also switches the empty placeholder and list to
     * match the new count.
     */
    public void onEventMainThread(String event) {
        if ("customer_list_update".equals(event)) {
            tagList = tagManager.getTagList();
            tagAdapter.updateList(tagList);
            boolean empty = tagList.size() == 0;
            findViewById(R.id.empty).setVisibility(empty ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    private boolean isChecked(int tagId) {
        // mTagList is null only before processLogic; after that this is a plain membership test.
        return mTagList != null && mTagList.contains(tagId);
    }

    private void addTag(final int tagId) {
        // Ticking an id that is already present adds no duplicate.
        if (!mTagList.contains(tagId)) {
            mTagList.add(tagId);
        }

        if (tagAdapter != null) {
            tagAdapter.notifyDataSetChanged();
        }
    }

    private void remoteTag(final int tagId) {
        // The Integer cast removes by value, not by index; tag id 2 would otherwise remove the
        // third entry. Removing an absent id changes nothing.
        mTagList.remove((Integer)tagId);
        if (tagAdapter != null) {
            tagAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds rows the same way as AddTagActivity's adapter, but clicks change only the local id
     * list.
     */
    public class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Tag> tagList;

        public TagAdapter(List<Tag> tagList) {
            this.tagList = tagList;
        }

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
            tagViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check icon set in the last bind decides the direction: shown removes the
                    // id, hidden adds it.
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

            // Both visibilities are set because recycled holders keep the previous row's state.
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
