/*
 * Binds a swipeable RecyclerView list of conversations in which time header rows (type 9) and
 * customer rows (type 11) are mixed. Each item's getAdapterType value drives both the layout
 * chosen in onCreateViewHolder and the branch taken in onBindViewHolder. A single tap on a
 * customer row opens ConversationActivity and stores a selection key, built from track id plus id,
 * in memory and in SharedPref. The adapter then redraws every row so the highlight follows the
 * tap. Callers share the list reference: reload swaps it, the insert methods change it in place,
 * and getConversationList returns it.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.swipe.BaseSwipeAdapter;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.CustomerTime;
import com.meiqia.client.model.Tag;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.ConversationActivity;
import com.meiqia.client.ui.widget.NoUnderlineSpan;
import com.meiqia.client.ui.widget.TagGroup;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.LogUtils;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.meiqiasdk.util.MQEmotionUtil;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CustomerListAdapter extends BaseSwipeAdapter {
    private static final String TAG = CustomerListAdapter.class.getSimpleName();
    /**
     * Held by reference, not copied, so the insert methods add straight into the caller's list and
     * need it to be mutable.
     */
    private List<Conversation> conversationList;
    private Context context;
    private GestureDetector mGestureDetector;
    /**
     * Set only by the history constructor. It picks ended_on over last_msg_created_on for the
     * time, hides the latest message line, shows the agent section and suppresses the unread
     * badge.
     */
    private boolean isHistoryConversation;
    /**
     * Selection key, the string concatenation of track id and id. For example, track id "t" and id
     * 12 give "t12". A row whose values produce the same string is drawn with the selected color.
     */
    private String lastOnClickItemPositionCookie;
    /**
     * Suppresses the unread badge, shows the agent section, and is forwarded to
     * ConversationActivity in the bundle.
     */
    private boolean isColleagues;

    public CustomerListAdapter(Context context,boolean isColleagues, List<Conversation> conversationList) {
        this.conversationList = conversationList;
        this.context = context;
        // onSingleTapUp is the only callback that returns true, and the other
        // SimpleOnGestureListener defaults return false. So onTouchEvent reports true only on the
        // up event of a completed single tap, which is how the row touch listeners tell a tap from
        // a swipe or scroll. One detector is shared by every row.
        this.mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return true;
            }
        });
        this.isColleagues = isColleagues;
    }

    /**
     * Delegates with isColleagues false, so a list built this way is never treated as a colleague
     * list.
     */
    public CustomerListAdapter(Context context, List<Conversation> conversationList, boolean isHistoryConversation) {
        this(context,false,conversationList);
        this.isHistoryConversation = isHistoryConversation;
    }

    /**
     * 设置选中的item position cookie
     */
    public void setSelectPositionCookie(String selectPositionCookie) {
        // No redraw is triggered here; the new key is only seen on the next bind.
        this.lastOnClickItemPositionCookie = selectPositionCookie;
    }

    public void reload(List<Conversation> datas) {
        // Replaces the reference, so later insert calls grow this new list.
        this.conversationList = datas;
        notifyDataSetChanged();
    }

    public void insert(List<Conversation> datas) {
        // The range starts at the old size. For example, 5 rows plus 3 new ones notify positions 5
        // to 7 (start 5, count 3).
        int oldDataSize = conversationList.size();
        conversationList.addAll(datas);
        notifyItemRangeInserted(oldDataSize, datas.size());
    }

    public void insertToTop(List<Conversation> datas) {
        // Existing rows move down by datas.size(), so row 0 becomes row datas.size().
        conversationList.addAll(0, datas);
        notifyItemRangeInserted(0, datas.size());
    }

    public void insertToBottom(List<Conversation> datas) {
        int oldDataSize = conversationList.size();
        conversationList.addAll(datas);
        notifyItemRangeInserted(oldDataSize, datas.size());
    }

    public List<Conversation> getConversationList() {
        return conversationList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Any view type other than 9 or 11 leaves this null, so every item's getAdapterType must
        // return one of those two values.
        RecyclerView.ViewHolder viewHolder = null;
        View rootView;
        switch (i) {
            // time header
            case 9:
                rootView = LayoutInflater.from(context).inflate(R.layout.item_conversation_time, null);
                viewHolder = new CustomerTimeHolder(rootView);
                break;
            // customer conversation
            case 11:
                rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_conversation, null);
                viewHolder = new CustomerHolder(rootView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The branch is taken on the item's own type, the same value getItemViewType returned, so
        // the holder cast below matches the layout created for it.
        Conversation conversation = conversationList.get(i);
        if (conversation != null) {
            switch (conversation.getAdapterType()) {
                case 9:
                    CustomerTimeHolder customerTimeHolder = (CustomerTimeHolder) viewHolder;
                    // This cast requires every type-9 item to be a CustomerTime instance.
                    CustomerTime customerTime = (CustomerTime) conversationList.get(i);
                    customerTimeHolder.timeTv.setText(customerTime.getTime());
                    break;
                case 11:
                    final CustomerHolder customerHolder = (CustomerHolder) viewHolder;
                    final Conversation customer = conversationList.get(i);
                    //标签数据
                    List<Tag> tagList = TagManager.getInstance(context).getTagList();
                    // setTags is given the full tag definitions from TagManager together with this
                    // customer's own tag values.
                    customerHolder.tagGroup.setTags(tagList, customer.getTags());
                    //设置访客信息
                    VisitInfo visit_info = customer.getVisit_info();
                    String title = CommonUtils.generateVisitInfoName(customer.getId(), visit_info);

                    customerHolder.titleTv.setText(title);
                    if (!TextUtils.isEmpty(customer.getLast_msg_content())) {
                        // The last message is treated as HTML. Html.fromHtml reduces it to plain
                        // text, and MQEmotionUtil then turns it into emotion-aware text at size
                        // 18.
                        customerHolder.latestTv.setText(MQEmotionUtil.getEmotionText(customerHolder.latestTv.getContext(),
                                Html.fromHtml(customer.getLast_msg_content()).toString(), 18));
                        // When the result is Spannable, a NoUnderlineSpan is laid over its whole
                        // length, from 0 to length().
                        if (customerHolder.latestTv.getText() instanceof Spannable) {
                            Spannable s = (Spannable) customerHolder.latestTv.getText();
                            NoUnderlineSpan mNoUnderlineSpan;
                            mNoUnderlineSpan = new NoUnderlineSpan();
                            s.setSpan(mNoUnderlineSpan, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        // Holders are recycled, so the text must be cleared or the previous row's
                        // message would still show.
                        customerHolder.latestTv.setText("");
                    }
                    int unreadCount = customer.getUnreadCnt();
                    // A zero count hides the badge. A nonzero count shows it only in a list that
                    // is neither history nor colleagues. In those two lists a nonzero count leaves
                    // the visibility as the recycled view had it.
                    if (unreadCount == 0) {
                        customerHolder.circleView.setVisibility(View.GONE);
                    } else if (!isHistoryConversation&&!isColleagues) {
                        customerHolder.circleView.setVisibility(View.VISIBLE);
                    }

                    CommonUtils.showUserAvatar(context, customerHolder.osIv, visit_info, customer.getIs_client_online());

                    // The background is reset to the selector first because of recycling, then
                    // swapped for the selected color when the key matches. With the key "t12", the
                    // row with track id "t" and id 12 is highlighted.
                    customerHolder.norView.setBackgroundResource(R.drawable.customer_item_selector);
                    if (!TextUtils.isEmpty(lastOnClickItemPositionCookie) && lastOnClickItemPositionCookie.equals(customer.getTrack_id() + customer.getId())) {
                        customerHolder.norView.setBackgroundResource(R.color.customer_item_select);
                    }

                    // Both branches attach the same tap and delete handlers. They differ in the
                    // timestamp source and in hiding latestTv for history rows.
                    if (!isHistoryConversation) {
                        customerHolder.timeTv.setText(TimeUtils.parseTimeForHours(customer.getLast_msg_created_on()));
                        customerHolder.rootView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Every event is consumed because both paths return true, but only
                                // a completed single tap opens the conversation.
                                if (mGestureDetector.onTouchEvent(event)) {
                                    LogUtils.d(TAG, "norView onClick");
                                    Bundle bundle = new Bundle();
                                    // ConversationActivity receives the conversation through these
                                    // keys: track_id, id, isColleagues and isHistoryConversation.
                                    bundle.putString("track_id", customer.getTrack_id());
                                    bundle.putInt("id", customer.getId());
                                    bundle.putBoolean("isColleagues",isColleagues);
                                    bundle.putBoolean("isHistoryConversation",isHistoryConversation);
                                    Intent intent = new Intent(context, ConversationActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                    // The key is updated before the redraw, so
                                    // notifyDataSetChanged clears the old highlight and draws the
                                    // new one in the same pass.
                                    lastOnClickItemPositionCookie = customer.getTrack_id() + customer.getId();
                                    if (!isHistoryConversation) {
                                        // Active and history lists persist their selection under
                                        // separate SharedPref entries.
                                        SharedPref.getInstance().setCustomerSelectPositionCookie(lastOnClickItemPositionCookie);
                                        notifyDataSetChanged();
                                    } else {
                                        SharedPref.getInstance().setHistoryCustomerSelectPositionCookie(lastOnClickItemPositionCookie);

                                        List<Conversation> historyCustomerList = ConversationManager.getInstance().getHistoryConversationList();
                                        // The history list comes from ConversationManager and is
                                        // checked with contains, so it relies on
                                        // Conversation.equals. A missing conversation is stamped
                                        // with the current time as ended_on and put at the front.
                                        if (!historyCustomerList.contains(customer)) {
                                            Log.d("lorcan", "CustomerListAdapter");
                                            customer.setEnded_on(TimeUtils.parseLongToTime(System.currentTimeMillis()));
                                            historyCustomerList.add(0, customer);
                                        }
                                        notifyDataSetChanged();
                                    }
                                    return true;
                                }
                                return true;
                            }
                        });
                        customerHolder.delView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row is not removed from this adapter directly. The
                                // conversation leaves ConversationManager's active set, and the
                                // posted "customer_list_update_force" event is left to whoever
                                // reloads the list.
                                ConversationManager.getInstance().removeActiveConversation(customer);
                                LogUtils.d(TAG, "delView onClick");
                                EventBus.getDefault().post("customer_list_update_force");
                            }
                        });
                    } else {
                        // History rows show when the conversation ended rather than when its last
                        // message arrived.
                        customerHolder.timeTv.setText(TimeUtils.parseTimeForHours(customer.getEnded_on()));
                        customerHolder.rootView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (mGestureDetector.onTouchEvent(event)) {
                                    LogUtils.d(TAG, "norView onClick");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("track_id", customer.getTrack_id());
                                    bundle.putInt("id", customer.getId());
                                    bundle.putBoolean("isColleagues",isColleagues);
                                    bundle.putBoolean("isHistoryConversation",isHistoryConversation);
                                    Intent intent = new Intent(context, ConversationActivity.class);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                    lastOnClickItemPositionCookie = customer.getTrack_id() + customer.getId();
                                    if (!isHistoryConversation) {
                                        SharedPref.getInstance().setCustomerSelectPositionCookie(lastOnClickItemPositionCookie);
                                        notifyDataSetChanged();
                                    } else {
                                        SharedPref.getInstance().setHistoryCustomerSelectPositionCookie(lastOnClickItemPositionCookie);

                                        List<Conversation> historyCustomerList = ConversationManager.getInstance().getHistoryConversationList();
                                        if (!historyCustomerList.contains(customer)) {
                                            Log.d("lorcan", "CustomerListAdapter");
                                            customer.setEnded_on(TimeUtils.parseLongToTime(System.currentTimeMillis()));
                                            historyCustomerList.add(0, customer);
                                        }
                                        notifyDataSetChanged();
                                    }
                                    return true;
                                }
                                return true;
                            }
                        });
                        customerHolder.delView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConversationManager.getInstance().removeActiveConversation(customer);
                                LogUtils.d(TAG, "delView onClick");
                                EventBus.getDefault().post("customer_list_update_force");
                            }
                        });
                        // The latest-message line is hidden for history rows.
                        customerHolder.latestTv.setVisibility(View.GONE);
                    }
                    // An agent found by agent_id shows its avatar, real name and assigned color.
                    // No agent gives the need_assign text and color, and INVISIBLE keeps the
                    // avatar's space so the row layout does not shift.
                    if(isHistoryConversation || isColleagues){
                        customerHolder.agentLayout.setVisibility(View.VISIBLE);
                        MAgent agent = MQApplication.getInstance().getAgentById(customer.getAgent_id());
                        if (agent != null) {
                            // Picasso shows ic_default_avatar while loading and again if the load
                            // fails.
                            Picasso.with(context).load(agent.getAvatar()).placeholder(R.drawable.ic_default_avatar)
                                    .error(R.drawable.ic_default_avatar).into(customerHolder.agentAvatarImg);
                            customerHolder.agentAvatarImg.setVisibility(View.VISIBLE);
                            customerHolder.agentNameTv.setText(agent.getRealname());
                            customerHolder.agentNameTv.setTextColor(context.getResources().getColor(R.color.leave_assigned));
                        } else {
                            customerHolder.agentAvatarImg.setVisibility(View.INVISIBLE);
                            customerHolder.agentNameTv.setText(R.string.need_assign);
                            customerHolder.agentNameTv.setTextColor(context.getResources().getColor(R.color.leave_need_assign));
                        }
                    }
                    break;
            }
        }

    }

    @Override
    public int getItemCount() {
        return conversationList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The same type value is read again in onBindViewHolder, so both must see the list
        // unchanged between the two calls.
        return conversationList.get(position).getAdapterType();
    }

    /**
     * Holder for type-9 header rows; it only shows the header's time text.
     */
    public class CustomerTimeHolder extends RecyclerView.ViewHolder {
        TextView timeTv;

        public CustomerTimeHolder(View itemView) {
            super(itemView);
            this.timeTv = (TextView) itemView.findViewById(R.id.timeTv);
        }
    }

    /**
     * Holder for type-11 customer rows, with its views looked up from item_conversation.
     */
    public class CustomerHolder extends RecyclerView.ViewHolder {
        View rootView;
        View norView;
        View delView;
        CircleImageView osIv;
        TextView titleTv;
        TextView latestTv;
        TextView circleView;
        TextView timeTv;
        TagGroup tagGroup;
        View agentLayout;
        CircleImageView agentAvatarImg;
        TextView agentNameTv;
        View flagSummary;

        public CustomerHolder(View view) {
            super(view);
            // This is the swipe container; the tap listener is attached here rather than to
            // norView.
            rootView = view.findViewById(R.id.recyclerview_swipe);
            norView = view.findViewById(R.id.nor_view);
            delView = view.findViewById(R.id.del_view);
            osIv = (CircleImageView) view.findViewById(R.id.os_iv);
            titleTv = (TextView) view.findViewById(R.id.dialog_title);
            latestTv = (TextView) view.findViewById(R.id.latest_content_tv);
            circleView = (TextView) view.findViewById(R.id.circle_tv);
            timeTv = (TextView) view.findViewById(R.id.timeTv);
            tagGroup = (TagGroup) view.findViewById(R.id.tag_group);
            agentLayout = view.findViewById(R.id.agentLayout);
            agentAvatarImg = (CircleImageView)view.findViewById(R.id.agentAvatarImg);
            agentNameTv = (TextView) view.findViewById(R.id.agentNameTv);
            flagSummary = view.findViewById(R.id.flag_summary);
        }
    }
}
