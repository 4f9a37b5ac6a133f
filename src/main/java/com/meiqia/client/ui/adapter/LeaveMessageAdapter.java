/*
 * Shows leave messages in a RecyclerView using a single row layout. The adapter keeps its own
 * list: reload replaces the contents and addData appends, and both redraw everything. Each row
 * shows the visitor name or a location-based fallback, the message, a time, the visitor and agent
 * avatars, and tags. A click opens LeaveMessageActivity with the bean and the history flag. The
 * same flag also picks which timestamp is shown.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.LeaveMessageBean;
import com.meiqia.client.model.Tag;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.LeaveMessageActivity;
import com.meiqia.client.ui.widget.TagGroup;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.TimeUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LeaveMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = CustomerListAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Created empty and filled by copying elements, so the caller's list is never kept.
     */
    private List<LeaveMessageBean> mBeans = new ArrayList<>();
    /**
     * Picks closed_on over created_on as the displayed time and is passed on to
     * LeaveMessageActivity.
     */
    private final boolean isHistoryMessage;

    public LeaveMessageAdapter(Context context, boolean isHistoryMessage) {
        mContext = context;
        this.isHistoryMessage = isHistoryMessage;
    }

    public void reload(List<LeaveMessageBean> data) {
        // Clear and then addAll at index 0 on the now empty list gives the same order as data.
        mBeans.clear();
        mBeans.addAll(0, data);
        notifyDataSetChanged();
    }

    public void addData(List<LeaveMessageBean> data) {
        // Data that CommonUtils.isEmpty reports as empty is ignored, so no redraw happens.
        if (!CommonUtils.isEmpty(data)) {
            mBeans.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ViewHolder viewHolder;
        View rootView;
        // Every row uses the same layout, whatever the view type.
        rootView = LayoutInflater.from(mContext).inflate(R.layout.item_leave_message, null);
        viewHolder = new ViewHolder(rootView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final LeaveMessageBean bean = mBeans.get(i);
        ViewHolder holder = (ViewHolder) viewHolder;
        // A new listener is set on every bind, so a recycled row opens the bean it currently
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LeaveMessageActivity.class);
                // The whole bean travels as an intent extra.
                intent.putExtra("leave_message", bean);
                intent.putExtra("isHistoryConversation", isHistoryMessage);
                mContext.startActivity(intent);
            }
        });
        String name = bean.getVisit_info().getName();
        // A visitor with a name uses generateVisitInfoName. Otherwise province, city, ":" and id
        // are joined; for example, "P", "C" and 7 give "PC:7". A null part is printed as "null" by
        // Java string concatenation.
        if (!CommonUtils.isEmpty(name)) {
            holder.conversionNameTextView.setText(CommonUtils.generateVisitInfoName(bean.getId(), bean.getVisit_info()));
        } else {
            String province = bean.getVisit_info().getProvince();
            String city = bean.getVisit_info().getCity();
            int id = bean.getId();
            holder.conversionNameTextView.setText(province + city + ":" + id);
        }
        holder.conversionContentTextView.setText(bean.getLast_msg_content());
        Date dateFromString;
        // Active messages show their creation time and history messages their close time. The
        // parsed Date's milliseconds are formatted by parseTime.
        if (!isHistoryMessage) {
            dateFromString = TimeUtils.getDateFromString(bean.getCreated_on());
        } else {
            dateFromString = TimeUtils.getDateFromString(bean.getClosed_on());
        }
        holder.conversionTimeTextView.setText(TimeUtils.parseTime(dateFromString.getTime()));
        // The online flag is always passed as true for leave messages.
        CommonUtils.showUserAvatar(mContext, holder.profileImageView, bean.getVisit_info(), true);
        MAgent agent = MQApplication.getInstance().getAgentById(bean.getAgent_id());
        // Same agent display rule as the conversation list: a missing agent shows need_assign and
        // keeps the image slot with INVISIBLE.
        if (agent != null) {
            Picasso.with(mContext).load(agent.getAvatar()).placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar).into(holder.conversionAgentProfileImg);
            holder.conversionAgentProfileImg.setVisibility(View.VISIBLE);
            holder.conversionAgentTextView.setText(agent.getRealname());
            holder.conversionAgentTextView.setTextColor(mContext.getResources().getColor(R.color.leave_assigned));
        } else {
            holder.conversionAgentProfileImg.setVisibility(View.INVISIBLE);
            holder.conversionAgentTextView.setText(R.string.need_assign);
            holder.conversionAgentTextView.setTextColor(mContext.getResources().getColor(R.color.leave_need_assign));
        }

        List<Tag> tagList = TagManager.getInstance(mContext).getTagList();
        ArrayList<Integer> tags = bean.getTags();
        // Visibility is set in both cases because rows are recycled; empty tags hide the group.
        if (CommonUtils.isEmpty(tags)) {
            holder.conversionTagGroup.setVisibility(View.GONE);
        } else {
            holder.conversionTagGroup.setVisibility(View.VISIBLE);
            holder.conversionTagGroup.setTags(tagList, tags);
        }
    }

    @Override
    public int getItemCount() {
        return !CommonUtils.isEmpty(mBeans) ? mBeans.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImageView;
        TextView conversionNameTextView;
        TextView conversionContentTextView;
        TextView conversionTimeTextView;
        TextView conversionAgentTextView;
        ImageView conversionAgentProfileImg;
        TagGroup conversionTagGroup;

        public ViewHolder(View rootView) {
            super(rootView);
            profileImageView = (ImageView) rootView.findViewById(R.id.leave_profile_img);
            conversionNameTextView = (TextView) rootView.findViewById(R.id.leave_name_txt);
            conversionContentTextView = (TextView) rootView.findViewById(R.id.leave_content_txt);
            conversionTimeTextView = (TextView) rootView.findViewById(R.id.leave_time_txt);
            conversionAgentTextView = (TextView) rootView.findViewById(R.id.leave_agent_name_txt);
            conversionAgentProfileImg = (ImageView) rootView.findViewById(R.id.leave_agent_profile_img);
            conversionTagGroup = (TagGroup) rootView.findViewById(R.id.leave_tag_group);
        }
    }
}
