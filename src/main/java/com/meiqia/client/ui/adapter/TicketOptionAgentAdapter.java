/*
 * Backs a single-choice list of agents that shows each agent's avatar and real name, with a check
 * mark on the row at mCheckedIndex. As in the plain option adapter, setItems only stores the list
 * and setCheckIndex refreshes it. Here the index starts at -1, so no row is checked at first.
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

public class TicketOptionAgentAdapter extends BaseAdapter {
    private Context mContext;
    private List<MAgent> mAgentList;
    /**
     * -1 matches no row position, so no check mark shows until setCheckIndex is called with a
     * valid position.
     */
    private int mCheckedIndex = -1;

    public TicketOptionAgentAdapter(Context context) {
        mContext = context;
    }

    public void setCheckIndex(int index) {
        mCheckedIndex = index;
        notifyDataSetChanged();
    }

    public int getCheckedIndex() {
        return mCheckedIndex;
    }

    /**
     * Stores the reference without notifying; call it before the list is shown, or follow it with
     * setCheckIndex so the rows redraw.
     */
    public void setItems(List<MAgent> items) {
        mAgentList = items;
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_option_assigned, null);
            hoder = new ViewHolder();
            hoder.avatarImg = (CircleImageView) convertView.findViewById(R.id.avatarImg);
            hoder.nameTxt = (TextView) convertView.findViewById(R.id.nameTv);
            hoder.checkImg = (ImageView) convertView.findViewById(R.id.checkImg);
            convertView.setTag(hoder);
        } else {
            hoder = (ViewHolder) convertView.getTag();
        }

        MAgent agent = mAgentList.get(position);
        hoder.nameTxt.setText(agent.getRealname());
        String avatar = agent.getAvatar();
        // Picasso shows the default avatar while the image loads and again if the load fails.
        Picasso.with(mContext).load(avatar)
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .into(hoder.avatarImg);

        // The check follows the position alone, so after setItems it marks whichever agent now
        // sits at that index.
        if (mCheckedIndex == position) {
            hoder.checkImg.setVisibility(View.VISIBLE);
        } else {
            hoder.checkImg.setVisibility(View.GONE);
        }
        return convertView;
    }

    public static class ViewHolder {
        public CircleImageView avatarImg;
        public TextView nameTxt;
        public ImageView checkImg;
    }
}
