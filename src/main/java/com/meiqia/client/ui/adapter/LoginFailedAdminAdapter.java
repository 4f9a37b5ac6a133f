/*
 * Lists admin agents on the failed-login screen, each row showing avatar, name, on-duty status and
 * a kick-off button. The button opens a confirmation dialog. Confirming sends a kickOff request
 * tied to LoginFailedActivity's lifecycle, run on the io scheduler and delivered on the main
 * thread. Success finishes that activity and failure shows a toast. The context is cast to
 * LoginFailedActivity, so the adapter must be created with that activity.
 */
package com.meiqia.client.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.model.BaseResp;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.LoginFailedActivity;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.ToastUtil;
import com.squareup.picasso.Picasso;
import com.trello.rxlifecycle.ActivityEvent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LoginFailedAdminAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Null until setData is called; getCount treats that as zero rows.
     */
    private ArrayList<MAgent> mAdminAgents;

    public LoginFailedAdminAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(ArrayList<MAgent> adminAgents) {
        // The caller's list is kept by reference.
        this.mAdminAgents = adminAgents;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MAgent agent = mAdminAgents.get(position);
        ViewHolder viewHolder;
        // Row views are reused: a new view stores its holder in its tag, and a recycled view reads
        // the holder back from there.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_login_failed_admin, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Picasso.with(mContext).load(agent.getAvatar()).placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar).into(viewHolder.mAvatarImg);
        viewHolder.mNameTv.setText(agent.getRealname());

        String statusText;
        int colorRes;
        // Only the exact status "on_duty" shows the online text and color. Any other value, null
        // included, shows the hidden text and color, since equals is called on the literal.
        if ("on_duty".equals(agent.getStatus())) {
            statusText = "在线";
        } else {
            statusText = "隐身";
        }
        if ("on_duty".equals(agent.getStatus())) {
            colorRes = R.color.login_failed_online;
        } else {
            colorRes = R.color.login_failed_hide;
        }
        viewHolder.mStatusTv.setText(statusText);
        viewHolder.mStatusTv.setTextColor(mContext.getResources().getColor(colorRes));
        // The listener is replaced on every getView, so a recycled row kicks off the agent it now
        // shows.
        viewHolder.mLogoutTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKickOff(agent.getId(), agent.getRealname());
            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        // Keeps ListView from calling getView when no data has been set.
        return !CommonUtils.isEmpty(mAdminAgents) ? mAdminAgents.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Used only as a field holder stored in the view tag; the RecyclerView base class adds nothing
     * here.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView mAvatarImg;
        public TextView mNameTv;
        public TextView mStatusTv;
        public TextView mLogoutTv;

        public ViewHolder(View rootView) {
            super(rootView);
            mAvatarImg = (CircleImageView) rootView.findViewById(R.id.item_failed_avatar_img);
            mNameTv = (TextView) rootView.findViewById(R.id.item_failed_name_tv);
            mStatusTv = (TextView) rootView.findViewById(R.id.item_failed_status_tv);
            mLogoutTv = (TextView) rootView.findViewById(R.id.item_failed_logout_btn);
        }

    }

    private void handleKickOff(final long agentId, String realName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // kick_off_hint is a format string that takes the agent's real name.
        builder.setMessage(String.format(mContext.getResources().getString(R.string.kick_off_hint), realName));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiParams apiParams = new ApiParams();
                // The server identifies the agent to kick off only by agent_id.
                apiParams.put("agent_id", agentId);
                // bindUntilEvent(DESTROY) unsubscribes when LoginFailedActivity is destroyed, so
                // neither callback runs on a dead activity. subscribeOn(io) keeps the request off
                // the main thread, and observeOn(mainThread) lets the callbacks touch the UI.
                MQApplication.getInstance().getMeiqiaApi().kickOff(apiParams).compose(((LoginFailedActivity) mContext).<BaseResp>bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).compose(((LoginFailedActivity) mContext).<BaseResp>bindUntilEvent(ActivityEvent.DESTROY)).observeOn(AndroidSchedulers.mainThread()).
                        subscribe(new Action1<BaseResp>() {
                            @Override
                            public void call(BaseResp res) {
                                // The server's isSuccess decides the outcome; a network or stream
                                // error goes to the Throwable callback and shows error_net.
                                if (res.isSuccess()) {
                                    ((LoginFailedActivity) mContext).finish();
                                    ToastUtil.show(R.string.success_opt);
                                } else {
                                    ToastUtil.show(R.string.error_opt);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Toast.makeText(mContext, R.string.error_net, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        // The empty listener only lets the button close the dialog without doing anything else.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


}
