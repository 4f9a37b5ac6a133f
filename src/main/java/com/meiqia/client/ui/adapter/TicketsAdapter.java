/*
 * Renders a ticket list in a RecyclerView as one card per Ticket, and opens a detail screen when a
 * card is tapped. Binding pulls extra data from the application object: the assignee agent for the
 * avatar and name, and the ticket category for the title prefix. Status strings map to a coloured
 * badge and label, and TimeUtils formats the update time. The title joins category, priority and
 * ticket title with " / ".
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.Ticket;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.TicketDetailActivity;
import com.meiqia.client.utils.TimeUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;

public class TicketsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * The caller's list itself is held, so changes to it appear once the caller notifies the
     * adapter.
     */
    private ArrayList<Ticket> mTickets;

    public TicketsAdapter(Context context, ArrayList<Ticket> tickets) {
        this.mContext = context;
        this.mTickets = tickets;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_content, null);
        return new ContentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
        final Ticket ticket = mTickets.get(position);
        // A fresh listener is set on each bind, so a recycled card opens the ticket now at its
        // position rather than the one it showed before.
        contentViewHolder.mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TicketDetailActivity.class);
                // The whole Ticket is passed under the key "ticket", and the detail screen must
                // read it back by that key.
                intent.putExtra("ticket", ticket);
                mContext.startActivity(intent);
            }
        });
        // 头像
        String assignee_id = ticket.getAssignee_id();
        // The id arrives as a string and is parsed with Long.valueOf, so it must hold a decimal
        // number. A null id, or an id with no matching agent, hides the avatar and name.
        if (assignee_id != null) {
            MAgent agent = MQApplication.getInstance().getAgentById(Long.valueOf(assignee_id));
            if (agent != null) {
                contentViewHolder.mAvatarImg.setVisibility(View.VISIBLE);
                contentViewHolder.mNameTv.setVisibility(View.VISIBLE);
                // Picasso shows the default avatar while loading and also if the load fails.
                Picasso.with(mContext).load(agent.getAvatar()).placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar).into(contentViewHolder.mAvatarImg);
                contentViewHolder.mNameTv.setText(agent.getRealname());
            } else {
                // Hiding is needed in both missing cases because a recycled card may still show
                // another ticket's assignee.
                contentViewHolder.mAvatarImg.setVisibility(View.GONE);
                contentViewHolder.mNameTv.setVisibility(View.GONE);
            }
        } else {
            contentViewHolder.mAvatarImg.setVisibility(View.GONE);
            contentViewHolder.mNameTv.setVisibility(View.GONE);
        }
        // 状态
        String status = ticket.getStatus();
        if ("assigned".equals(status)) {
            contentViewHolder.mStatusTv.setBackgroundResource(R.drawable.bg_ticket_status_waiting_process);
            contentViewHolder.mStatusTv.setText("待回复");
        } else if ("closed".equals(status)) {
            contentViewHolder.mStatusTv.setBackgroundResource(R.drawable.bg_ticket_status_closed);
            contentViewHolder.mStatusTv.setText("不需处理");
        } else if ("processed".equals(status)) {
            contentViewHolder.mStatusTv.setBackgroundResource(R.drawable.bg_ticket_status_resolved);
            contentViewHolder.mStatusTv.setText("已解决");
        } else if ("processing".equals(status) || "reopen".equals(status)) {
            contentViewHolder.mStatusTv.setBackgroundResource(R.drawable.bg_ticket_status_processing);
            contentViewHolder.mStatusTv.setText("处理中");
        } else if ("unassigned".equals(status)) {
            contentViewHolder.mStatusTv.setBackgroundResource(R.drawable.bg_ticket_status_waiting_assign);
            contentViewHolder.mStatusTv.setText("待分配");
        }

        // 更新时间
        Date dateFromString = TimeUtils.getDateFromString(ticket.getUpdated_at());
        // updated_at is parsed into a Date, and its millisecond value is handed to
        // TimeUtils.parseTime for the displayed text.
        String timeContent = TimeUtils.parseTime(dateFromString.getTime());
        contentViewHolder.mTimeTv.setText(timeContent);
        // 标题
        String category = "";

        TicketCategory categeorieById = MQApplication.getInstance().getTicketCategeorieById(ticket.getCategory_id());
        if (categeorieById != null) {
            category = categeorieById.getName();
        }
        // The separator is added only when a name was found, so a ticket without a known category
        // starts straight with the priority.
        if (!TextUtils.isEmpty(category)) {
            category = category + " / ";
        }

        String priority = "";
        int priority1 = ticket.getPriority();
        // Priorities 0 to 3 map to a label; any other value leaves priority empty and drops that
        // segment.
        switch (priority1) {
            case 0:
                priority = "低";
                break;
            case 1:
                priority = "中";
                break;
            case 2:
                priority = "高";
                break;
            case 3:
                priority = "紧急";
                break;
        }
        if (!TextUtils.isEmpty(priority)) {
            priority = priority + " / ";
        }
        // Example: category "Billing", priority 2 and title "Refund" give "Billing / 高 / Refund",
        // while an unknown category with priority 7 gives just "Refund".
        String title = category + priority + ticket.getTitle();
        contentViewHolder.mTitleTv.setText(title);

    }

    @Override
    public int getItemCount() {
        return mTickets == null ? 0 : mTickets.size();
    }

    /**
     * The card's views are looked up once when the holder is created, so each bind only fills
     * them.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {
        View mRootView;
        TextView mStatusTv;
        CircleImageView mAvatarImg;
        TextView mNameTv;
        TextView mTimeTv;
        TextView mCategoryTv;
        TextView mTitleTv;

        public ContentViewHolder(View itemView) {
            super(itemView);
            mRootView = itemView.findViewById(R.id.rootView);
            mTitleTv = (TextView) itemView.findViewById(R.id.contentTv);
            mStatusTv = (TextView) itemView.findViewById(R.id.statusTv);
            mAvatarImg = (CircleImageView) itemView.findViewById(R.id.avatarImg);
            mNameTv = (TextView) itemView.findViewById(R.id.nameTv);
            mTimeTv = (TextView) itemView.findViewById(R.id.timeTv);
            mCategoryTv = (TextView) itemView.findViewById(R.id.categoryTv);
        }
    }
}
