/*
 * Multi-select list of tags, each row showing the tag in a TagGroup beside a check box. Like
 * ConversationAgentsAdapter, it keeps check state in a boolean array parallel to the tag list. The
 * array is supplied by setCheckedIndex and read back by getCheckedTags. getView indexes it by
 * position, so it must be set and cover every tag first.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.meiqia.client.R;
import com.meiqia.client.model.Tag;
import com.meiqia.client.ui.widget.TagGroup;

import java.util.ArrayList;
import java.util.List;

public class ConversationTagAdapter extends BaseAdapter {
    private Context mContext;
    public boolean[] mChecketIndexs;
    private List<Tag> mTagList;
    
    public ConversationTagAdapter(Context context) {
        mContext = context;
    }

    public void setItems(List<Tag> tagList) {
        mTagList = tagList;
    }


    /**
     * Flips only the entry at position; unlike the agents adapter, there is no -1 value that
     * clears all entries.
     */
    public void setChecketPosition(int position) {
        boolean value = mChecketIndexs[position];
        mChecketIndexs[position] = !value;
        notifyDataSetChanged();
    }

    public void setCheckedIndex(boolean[] chekedIndex) {
        mChecketIndexs = chekedIndex;
        notifyDataSetChanged();
    }

    /**
     * Returns null when no array was set, otherwise the checked tags in list order, e.g. [false,
     * true] gives only tag 1.
     */
    public ArrayList<Tag> getCheckedTags() {
        ArrayList<Tag> targetTags = new ArrayList<>();
        if (mChecketIndexs == null) {
            return null;
        }
        int length = mChecketIndexs.length;
        for (int i = 0; i < length; i++) {
            boolean isChecked = mChecketIndexs[i];
            if (isChecked) {
                targetTags.add(mTagList.get(i));
            }
        }

        return targetTags;
    }

    @Override
    public int getCount() {
        return mTagList == null ? 0 : mTagList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTagList == null ? null : mTagList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TagViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_conversation_filter_tag, null);
            holder = new TagViewHolder();
            holder.tagGroup = (TagGroup) convertView.findViewById(R.id.tagView);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (TagViewHolder) convertView.getTag();
        }
        final Tag tag = mTagList.get(position);
        // Hands the Tag to the TagGroup on every bind, so a recycled row shows the tag at its
        // current position.
        holder.tagGroup.setTag(tag);
        holder.checkBox.setChecked(mChecketIndexs[position]);
        return convertView;
    }

    private class TagViewHolder {
        public TagGroup tagGroup;
        public CheckBox checkBox;
    }
}
