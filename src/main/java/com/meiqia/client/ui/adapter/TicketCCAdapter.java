/*
 * Backs a multi-select list of agents to copy on a ticket. A boolean array parallel to mAgents
 * holds each row's checked state. Single toggles, select-all and clear-all write to it and refresh
 * the list, getView copies each entry into the row's CheckBox, and getCheckedAgents turns the true
 * entries into agent ids. Building the adapter or calling updateData reallocates the array to the
 * list size, which clears any earlier selection.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TicketCCAdapter extends BaseAdapter {
    public Context mContext;
    public List<MAgent> mAgents;
    public boolean mChecketArrary[];//选中的客服的长度对应于客服列表的长度

    /**
     * Flips one entry, so two calls on the same position restore it; the position must lie within
     * the array.
     */
    public void setChecketPosition(int checketPosition) {
        boolean isChecket = mChecketArrary[checketPosition];
        mChecketArrary[checketPosition] = !isChecket;
        notifyDataSetChanged();
    }

    public boolean isChecked(int position) {
        return mChecketArrary[position];
    }

    //设置为全部选中
    public void setAllChecket() {
        // Covers the whole array, including the single slot that exists while the agent list is
        // empty.
        for (int i = 0; i < mChecketArrary.length; i++) {
            mChecketArrary[i] = true;
        }
        notifyDataSetChanged();
    }

    //全部设为不选中
    public void setAllUnChecket() {
        for (int i = 0; i < mChecketArrary.length; i++) {
            mChecketArrary[i] = false;
        }
        notifyDataSetChanged();
    }


    /**
     * Takes the caller's array as it is; getView indexes it by row position, so it must be at
     * least as long as mAgents.
     */
    public void setCheckedIndex(boolean[] mChecketArrary) {
        this.mChecketArrary = mChecketArrary;
        notifyDataSetChanged();
    }

    /**
     * 从需要选择的客服列表中，筛选出已经选中的客服的id list
     */
    public List<Long> getCheckedAgents() {
        List<Long> mCheckedAgents = new ArrayList<>();
        // Stops at the smaller of the array length and the row count, so the length-1 array kept
        // for an empty list yields no ids. Example: three agents with the array {true, false,
        // true} give the ids of agents 0 and 2.
        for (int i = 0, length = Math.min(mChecketArrary.length, getCount()); i < length; i++) {
            boolean isCheck = mChecketArrary[i];
            if (isCheck) {
                mCheckedAgents.add(mAgents.get(i).getId());
            }
        }
        return mCheckedAgents;
    }


    public TicketCCAdapter(Context context, List<MAgent> agents) {
        mContext = context;
        mAgents = agents;
        if (!CommonUtils.isEmpty(mAgents)) {
            mChecketArrary = new boolean[mAgents.size()];//这里的 mChecketArrary 私有变量记录了所有选项被选中的情况
        } else {
            // An empty or null list still gets a one-slot array, so the select-all loops and
            // setChecketPosition(0) have an array to write to.
            mChecketArrary = new boolean[1];
        }
    }

    public void updateData(List<MAgent> agents) {
        mAgents = agents;
        if (!CommonUtils.isEmpty(mAgents)) {
            // The new array starts all false, so replacing the agents drops every previous check.
            mChecketArrary = new boolean[mAgents.size()];//这里的 mChecketArrary 私有变量记录了所有选项被选中的情况
        } else {
            mChecketArrary = new boolean[1];
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAgents == null ? 0 : mAgents.size();
    }

    @Override
    public Object getItem(int position) {
        return mAgents == null ? null : mAgents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_cc, null);
            holder = new ViewHolder();
            holder.rootView = convertView.findViewById(R.id.rootView);
            holder.avatarImg = (CircleImageView) convertView.findViewById(R.id.avatarImg);
            holder.statusImg = (ImageView) convertView.findViewById(R.id.statusImg);
            holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MAgent agent = mAgents.get(position);
        int stateRes;

        if (!agent.getIs_online()) {
            stateRes = R.drawable.gray_circle;
        } else if ("on_duty".equals(agent.getStatus())) {
            stateRes = R.drawable.green_circle;
        } else {
            stateRes = R.drawable.yellow_circle;
        }
        holder.statusImg.setBackgroundResource(stateRes);
        holder.nameTv.setText(agent.getRealname());
        Picasso.with(mContext).load(agent.getAvatar())
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .into(holder.avatarImg);

        // The state is read from the array on every bind, so a recycled row never keeps another
        // agent's CheckBox state.
        boolean isChecked = mChecketArrary[position];
        holder.checkBox.setChecked(isChecked);

        return convertView;
    }

    public static class ViewHolder {
        public View rootView;
        public CircleImageView avatarImg;
        public ImageView statusImg;
        public TextView nameTv;
        public CheckBox checkBox;
    }
}
