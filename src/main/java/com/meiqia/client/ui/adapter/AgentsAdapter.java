/*
 * Renders agents with avatar, name and status, and offers "hide" and "kick off" buttons for agents
 * the user may manage. Each row falls into one of three states. Offline agents get no buttons,
 * online agents with status "on_duty" can get both, and any other online agent is shown as
 * invisible and can get only the kick button. Buttons show only when setShowOperateBtn(true) was
 * called and MQApplication reports the agent within permission range. Each button opens a
 * confirmation dialog whose positive answer goes to AgentsPresenter.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.presenter.AgentsPresenter;
import com.meiqia.client.stroage.model.MAgent;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AgentsAdapter extends BaseAdapter {
    private List<MAgent> mAgents;
    private Context mContext;
    private AgentsPresenter mPresenter;
    /**
     * Read on each getView; setting it does not refresh the list, so it takes effect on the next
     * setData or rebind.
     */
    private boolean isShowOperateBtn;


    public AgentsAdapter(Context context, AgentsPresenter presenter) {
        mContext = context;
        mPresenter = presenter;
    }

    public void setShowOperateBtn(boolean showOperateBtn) {
        isShowOperateBtn = showOperateBtn;
    }

    /**
     * Keeps the caller's list instance, so getData returns that same list; a null list makes
     * getCount report zero rows.
     */
    public void setData(List<MAgent> agents) {
        mAgents = agents;
        notifyDataSetChanged();
    }

    public List<MAgent> getData() {
        return mAgents;
    }

    @Override
    public int getCount() {
        // Zero rows when no data is set, so getView is not reached with a null list.
        return mAgents != null ? mAgents.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mAgents != null ? mAgents.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every branch below sets the visibility of both buttons explicitly;
        // otherwise a row could keep buttons from the agent it showed before.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_agent, null);
            viewHolder = new ViewHolder();
            viewHolder.avatarImg = (CircleImageView) convertView.findViewById(R.id.item_agent_avatar);
            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.item_agent_name_tv);
            viewHolder.statusTv = (TextView) convertView.findViewById(R.id.item_agent_status_tv);
            viewHolder.hideTv = (TextView) convertView.findViewById(R.id.item_agent_hide_btn);
            viewHolder.kickoffTv = (TextView) convertView.findViewById(R.id.item_agent_logout_btn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final MAgent agent = mAgents.get(position);
        int textColor;
        int statusColor;

        // Online state is checked before status, so an offline agent is grey with no buttons
        // whatever its status string says.
        if (!agent.getIs_online()) {
            viewHolder.statusTv.setText("离线");
            textColor = mContext.getResources().getColor(R.color.grey_circle);
            statusColor = textColor;
            viewHolder.hideTv.setVisibility(View.GONE);
            viewHolder.kickoffTv.setVisibility(View.GONE);
        } else if ("on_duty".equals(agent.getStatus())) {
            viewHolder.statusTv.setText("在线");
            textColor = mContext.getResources().getColor(R.color.green_circle);
            statusColor = textColor;
            viewHolder.hideTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHideDialog(agent);
                }
            });
            viewHolder.kickoffTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showKickDialog(agent);
                }
            });
            // Both conditions are needed: the screen-level flag and the application's permission
            // check for this agent's id.
            if (isShowOperateBtn && MQApplication.getInstance().isAgentInPermissionRange(agent.getId())) {
                viewHolder.hideTv.setVisibility(View.VISIBLE);
                viewHolder.kickoffTv.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hideTv.setVisibility(View.GONE);
                viewHolder.kickoffTv.setVisibility(View.GONE);
            }
        } else {
            // Online but not on duty is labelled invisible in yellow; hiding does not apply here,
            // so only the kick-off button can appear.
            viewHolder.statusTv.setText("隐身");
            textColor = mContext.getResources().getColor(R.color.yellow_circle);
            statusColor = textColor;
            viewHolder.hideTv.setVisibility(View.GONE);
            viewHolder.kickoffTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showKickDialog(agent);
                }
            });

            if (isShowOperateBtn && MQApplication.getInstance().isAgentInPermissionRange(agent.getId())) {
                viewHolder.kickoffTv.setVisibility(View.VISIBLE);
            } else {
                viewHolder.kickoffTv.setVisibility(View.GONE);
            }
        }

        // Only the status label takes the branch colour; the name keeps the colour from the
        // layout.
        viewHolder.statusTv.setTextColor(statusColor);
        viewHolder.nameTv.setText(agent.getRealname());
        // The default avatar is used both while loading and when the URL fails to load.
        Picasso.with(mContext)
                .load(agent.getAvatar())
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .into(viewHolder.avatarImg);

        return convertView;
    }

    /**
     * The title is alert_hide_title filled with the agent's real name. Confirming asks the
     * presenter to set the agent off duty; cancelling does nothing.
     */
    private void showHideDialog(final MAgent magent) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        String title = String.format(mContext.getResources().getString(R.string.alert_hide_title), magent.getRealname());
        builder.title(title);
        builder.content(R.string.alert_hide_hint);
        builder.positiveText(R.string.ok);
        builder.negativeText(R.string.cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                mPresenter.setAgentOffDuty(magent);
            }
        });
        builder.show();
    }

    /**
     * Same dialog pattern with the kick-off strings; confirming calls kickOff for the agent
     * captured when the row was bound.
     */
    private void showKickDialog(final MAgent magent) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        String title = String.format(mContext.getResources().getString(R.string.alert_kick_off_title), magent.getRealname());
        builder.title(title);
        builder.content(R.string.alert_kick_off_hint);
        builder.positiveText(R.string.ok);
        builder.negativeText(R.string.cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                mPresenter.kickOff(magent);
            }
        });
        builder.show();
    }

    /**
     * Holds one row's child views and is stored as the row's tag, so findViewById runs only when a
     * row is first inflated.
     */
    private static class ViewHolder {
        public CircleImageView avatarImg;
        public TextView nameTv;
        public TextView statusTv;
        public TextView hideTv;
        public TextView kickoffTv;
    }
}
