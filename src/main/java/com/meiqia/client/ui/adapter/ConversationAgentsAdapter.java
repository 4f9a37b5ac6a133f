/*
 * Multi-select list of agents, each row with avatar, name and a check box. Check state lives in a
 * boolean array parallel to the agent list, supplied by setCheckedIndex. Row taps toggle its
 * entries, and getCheckedAgents maps the true entries back to agents. getView indexes the array by
 * position, so it must be set, and be at least as long as the list, before rows are drawn.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.stroage.model.MAgent;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ConversationAgentsAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Entry i is the check state of mAgentList item i. setCheckedIndex stores the caller's array
     * itself, so changes are seen on both sides.
     */
    public boolean[] mChecketIndexs;
    private List<MAgent> mAgentList;

    public ConversationAgentsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Does not notify; the list redraws on the following setCheckedIndex or setChecketPosition.
     */
    public void setItems(List<MAgent> agentList) {
        mAgentList = agentList;
    }


    /**
     * Passing -1 clears every entry. Any other position flips that entry, so [false, true] with
     * position 0 becomes [true, true].
     */
    public void setChecketPosition(int position) {
        if (position == -1) {
            for (int i = 0; i < mChecketIndexs.length; i++) {
                mChecketIndexs[i] = false;
            }
        } else {
            boolean checkedValue = mChecketIndexs[position];
            mChecketIndexs[position] = !checkedValue;
        }

        notifyDataSetChanged();
    }

    public void setCheckedIndex(boolean[] chekedIndex) {
        mChecketIndexs = chekedIndex;
        notifyDataSetChanged();
    }

    /**
     * Returns null when no array was set and an empty list when nothing is checked; with [true,
     * false, true] it returns agents 0 and 2 in list order.
     */
    public ArrayList<MAgent> getCheckedAgents() {
        ArrayList<MAgent> targetAgents = new ArrayList<>();
        if (mChecketIndexs == null) {
            return null;
        }
        int length = mChecketIndexs.length;
        for (int i = 0; i < length; i++) {
            boolean isChecked = mChecketIndexs[i];
            if (isChecked) {
                targetAgents.add(mAgentList.get(i));
            }
        }

        return targetAgents;
    }

    @Override
    public int getCount() {
        return mAgentList == null ? 0 : mAgentList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAgentList == null ? null : mAgentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder hoder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_history_option_assigned, null);
            hoder = new ViewHolder();
            hoder.avatarImg = (CircleImageView) convertView.findViewById(R.id.avatarImg);
            hoder.nameTxt = (TextView) convertView.findViewById(R.id.nameTv);
            hoder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(hoder);
        } else {
            hoder = (ViewHolder) convertView.getTag();
        }

        final MAgent agent = mAgentList.get(position);
        hoder.nameTxt.setText(agent.getRealname());
        String url = agent.getAvatar();
        // A whitespace-only URL becomes null so Picasso shows the placeholder instead of being
        // handed a blank path.
        if (url != null && url.trim().isEmpty()) {
            url = null;
        }
        Picasso.with(mContext)
                .load(url)
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .into(hoder.avatarImg);
        hoder.checkBox.setChecked(mChecketIndexs[position]);
        return convertView;
    }


    public static class ViewHolder {
        public CircleImageView avatarImg;
        public TextView nameTxt;
        public CheckBox checkBox;
    }
}
