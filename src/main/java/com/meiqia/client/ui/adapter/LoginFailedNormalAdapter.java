/*
 * Lists agents in a ListView-style adapter: setData swaps in a list of MAgent and asks the view to
 * refresh, getCount sizes the list from it, and getView builds or reuses a row and fills in the
 * avatar, real name and email of the agent at that position. Each row keeps its views in a
 * ViewHolder stored as the row's tag, so a recycled row skips the findViewById lookups.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class LoginFailedNormalAdapter extends BaseAdapter {
    private final Context mContext;
    private ArrayList<MAgent> mAdminAgents;

    public LoginFailedNormalAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show after the next
     * refresh.
     */
    public void setData(ArrayList<MAgent> adminAgents) {
        mAdminAgents = adminAgents;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports zero rows while no list has been set, so getView is not asked for a row before
        // setData.
        return CommonUtils.isEmpty(mAdminAgents) ? 0 : mAdminAgents.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Only a new row is inflated and given a holder; a recycled convertView already
            // carries its holder as its tag.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_login_failed_normal, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MAgent agent = mAdminAgents.get(position);
        // Picasso shows the default avatar while the image loads and again if the load fails.
        Picasso.with(mContext).load(agent.getAvatar())
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .into(viewHolder.mAvatarImg);
        viewHolder.mNameTv.setText(agent.getRealname());
        viewHolder.mEmailTv.setText(agent.getEmail());

        return convertView;
    }

    /**
     * Serves here only as a tag-held cache of the row's three views; no RecyclerView binds it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView mAvatarImg;
        public TextView mNameTv;
        public TextView mEmailTv;

        public ViewHolder(View itemView) {
            super(itemView);
            mAvatarImg = (CircleImageView) itemView.findViewById(R.id.item_failed_avatar_img);
            mNameTv = (TextView) itemView.findViewById(R.id.item_failed_name_tv);
            mEmailTv = (TextView) itemView.findViewById(R.id.item_failed_email_tv);
        }
    }
}
