/*
 * Backs a single-choice list of agents for picking a ticket assignee. Each row shows an avatar, an
 * online-state circle and the real name, and a check mark appears only on the row whose position
 * equals mCheckedIndex. updateAgents and setCheckedIndex both refresh the list. The choice is kept
 * as a position, not as an agent, so after updateAgents the index points at whichever agent now
 * sits there.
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
import com.meiqia.client.stroage.model.MAgent;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class TicketAssigneeAdapter extends BaseAdapter {
    public Context mContext;
    public List<MAgent> mAgents;
    /**
     * -1 means no choice; it matches no row position, so no check mark shows.
     */
    public int mCheckedIndex = -1;

    public TicketAssigneeAdapter(Context context, List<MAgent> agents) {
        mContext = context;
        mAgents = agents;
    }

    public void updateAgents(List<MAgent> agents) {
        mAgents = agents;
        notifyDataSetChanged();
    }

    /**
     * Returns a position in mAgents, or -1 while nothing has been chosen.
     */
    public int getCheckedIndex() {
        return mCheckedIndex;
    }

    public void setCheckedIndex(int checkedIndex) {
        mCheckedIndex = checkedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAgents == null ? 0 : mAgents.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only while no list is set; a position outside the list still fails in
        // List.get.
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_assignee, null);
            holder = new ViewHolder();
            holder.rootView = convertView.findViewById(R.id.rootView);
            holder.avatarImg = (CircleImageView) convertView.findViewById(R.id.avatarImg);
            holder.statusImg = (ImageView) convertView.findViewById(R.id.statusImg);
            holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
            holder.checkImg = (ImageView) convertView.findViewById(R.id.checkImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MAgent agent = mAgents.get(position);
        int stateRes;

        // Gray when offline; green when online with status "on_duty"; yellow for any other status
        // of an online agent.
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

        // Visibility is set in both branches because a recycled row still shows the previous row's
        // check state.
        if (position == mCheckedIndex) {
            holder.checkImg.setVisibility(View.VISIBLE);
        } else {
            holder.checkImg.setVisibility(View.GONE);
        }

        return convertView;

    }

    public static class ViewHolder {
        public View rootView;
        public CircleImageView avatarImg;
        public ImageView statusImg;
        public TextView nameTv;
        public ImageView checkImg;
    }
}
