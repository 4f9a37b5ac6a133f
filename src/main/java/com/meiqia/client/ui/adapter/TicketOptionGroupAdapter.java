/*
 * Backs a single-choice list of agent groups, where the chosen row also names who the ticket goes
 * to. setCheckIndex stores both the chosen position and an optional agent, then redraws. getView
 * shows the check mark and the assignee text only on that position, using the agent's real name,
 * or the label "全组" when the agent is null. Items come in through setItems and are read back
 * through getItems.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.stroage.model.MAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class TicketOptionGroupAdapter extends BaseAdapter {
    private Context mContext;
    private List<AgentGroup> mGroupList;
    private MAgent mCheckedAgent;
    /**
     * -1 means no group is chosen.
     */
    private int mCheckedIndex = -1;

    public TicketOptionGroupAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * 设置选择的下标
     *
     * @param index
     */
    public void setCheckIndex(int index, MAgent agent) {
        // The agent goes with the group at index; null means no single agent, which is shown as
        // the whole-group label.
        mCheckedIndex = index;
        mCheckedAgent = agent;
        notifyDataSetChanged();
    }

    public int getCheckedIndex() {
        return mCheckedIndex;
    }

    /**
     * 设置数据集
     *
     * @param data
     */
    public void setItems(List<AgentGroup> data) {
        // No refresh is triggered here; the new list appears on the next notify.
        mGroupList = data;
    }

    public List<AgentGroup> getItems() {
        // Returns the same list reference that was passed to setItems.
        return mGroupList;
    }

    @Override
    public int getCount() {
        return mGroupList == null ? 0 : mGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return mGroupList == null ? null : mGroupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder hoder = null;
        // The row's views are inflated and cached once; recycled rows take the holder back from
        // the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_group, null);
            hoder = new ViewHolder();
            hoder.nameTxt = (TextView) convertView.findViewById(R.id.nameTv);
            hoder.assigneeTv = (TextView) convertView.findViewById(R.id.assigneeTv);
            hoder.checkImg = (ImageView) convertView.findViewById(R.id.checkImg);
            convertView.setTag(hoder);
            convertView.setTag(hoder);
        } else {
            hoder = (ViewHolder) convertView.getTag();
        }

        AgentGroup group = mGroupList.get(position);
        hoder.nameTxt.setText(group.getName());

        if (mCheckedIndex == position) {
            hoder.checkImg.setVisibility(View.VISIBLE);
            hoder.assigneeTv.setVisibility(View.VISIBLE);
            // Example: setCheckIndex(2, null) shows "全组" under row 2, while every other row hides
            // both the mark and the assignee text.
            if (mCheckedAgent != null) {
                hoder.assigneeTv.setText(mCheckedAgent.getRealname());
            } else {
                hoder.assigneeTv.setText("全组");
            }
        } else {
            // Both views are hidden explicitly because a recycled row may have been the selected
            // one.
            hoder.assigneeTv.setVisibility(View.GONE);
            hoder.checkImg.setVisibility(View.GONE);
        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView nameTxt;
        public ImageView checkImg;
        public CircleImageView avatarImg;
        public TextView assigneeTv;
    }
}
