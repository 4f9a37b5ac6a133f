/*
 * Renders a ticket's timeline as a RecyclerView list, with one row layout for each kind of event:
 * ticket creation, reopening, field updates, and replies as text, photo, voice or HTML.
 * getItemViewType classifies each TicketTimeLine from its action and content type and writes that
 * code back into the item, and onBindViewHolder later switches on the stored code, so the two must
 * stay in agreement. Agent and group names come from lookups on the application instance, and
 * images load through Picasso and Glide. Voice replies are downloaded with RxJava on an IO thread,
 * cached to files, measured and played through the audio player manager. Playback and download
 * progress live in two position fields, and most state changes redraw the whole list with
 * notifyDataSetChanged.
 */
package com.meiqia.client.ui.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.reflect.TypeToken;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.model.Ticket;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.model.TicketCc;
import com.meiqia.client.model.TicketTimeLine;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.ConversationActivity;
import com.meiqia.client.ui.TicketDetailActivity;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.GsonUtils;
import com.meiqia.client.utils.ImageUtils;
import com.meiqia.client.utils.StorageUtil;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.meiqiasdk.activity.MQPhotoPreviewActivity;
import com.meiqia.meiqiasdk.util.MQAudioPlayerManager;
import com.meiqia.meiqiasdk.util.MQAudioRecorderManager;
import com.meiqia.meiqiasdk.util.MQEmotionUtil;
import com.meiqia.meiqiasdk.util.MQUtils;
import com.orhanobut.logger.Logger;
import com.squareup.picasso.Picasso;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Adapter over a list owned by the caller, who adds items and then calls a notify method. The
 * context must be a TicketDetailActivity at runtime, because photo rows cast it to scroll the
 * list. It also supplies the lifecycle that ends voice download subscriptions.
 */
public class TicketDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Sentinel meaning "no row", used by both the playing position and the downloading position.
     * Row indexes start at 0, so -1 never matches a real row.
     */
    private static final int NO_POSITION = -1;
    /**
     * Activity used to inflate rows, load images, start other screens and bind Rx subscriptions to
     * its DESTROY event.
     */
    private RxAppCompatActivity mContext;
    /**
     * Kept by reference, not copied, so changes the caller makes to this list show up after the
     * next notify call.
     */
    private List<TicketTimeLine> mTimeLines;
    /**
     * Row whose voice clip is playing. handleBindVoiceItem animates the icon only for this row.
     * The value returns to NO_POSITION on stop, on completion and on a player error.
     */
    private int mCurrentPlayingItemPosition = NO_POSITION;
    /**
     * Width added per 60 seconds of audio, set to half the screen width; a 1080-pixel-wide screen
     * gives 540.
     */
    private final int mMaxItemWidth;
    /**
     * Width of a voice bubble whose duration is unknown, set to 18% of the screen width. A
     * 1080-pixel screen gives 194.4, which the int cast truncates to 194.
     */
    private final int mMinItemWidth;
    /**
     * Row whose voice download was started last. A finished download plays only if this still
     * equals its own row, so an older download that completes late does not start playback over a
     * newer tap.
     */
    private int mCurrentDownloadingItemPosition = NO_POSITION;
    /**
     * Optional callback for taps on a failed-send status; while it is null, those taps do nothing.
     */
    private OnReSendListener mOnResendListener;
    /**
     * Views of the ticket-creation row: author line, time, the ticket's text, and the link to the
     * conversation the ticket came from.
     */
    public static class CreateHolder extends RecyclerView.ViewHolder {
        public TextView nameTxt;
        public TextView timeTxt;
        public TextView contentTxt;
        public TextView conversationTxt;

        public CreateHolder(View itemView) {
            super(itemView);
            nameTxt = (TextView) itemView.findViewById(R.id.nameTv);
            timeTxt = (TextView) itemView.findViewById(R.id.timeTv);
            contentTxt = (TextView) itemView.findViewById(R.id.contentTv);
            conversationTxt = (TextView) itemView.findViewById(R.id.conversionTv);
        }
    }

    /**
     * Views of the reopen row, which shows only who reopened the ticket and when.
     */
    public static class ReopenHolder extends RecyclerView.ViewHolder {
        public TextView nameTxt;
        public TextView timeTxt;

        public ReopenHolder(View itemView) {
            super(itemView);
            nameTxt = (TextView) itemView.findViewById(R.id.nameTv);
            timeTxt = (TextView) itemView.findViewById(R.id.timeTv);
        }
    }

    /**
     * Views of the category-change row, created for view type 5.
     */
    public static class UpdateCategoryHolder extends RecyclerView.ViewHolder {
        public TextView nameTxt;
        public TextView timeTxt;
        public TextView statusTv;

        public UpdateCategoryHolder(View itemView) {
            super(itemView);
            nameTxt = (TextView) itemView.findViewById(R.id.nameTv);
            timeTxt = (TextView) itemView.findViewById(R.id.timeTv);
            statusTv = (TextView) itemView.findViewById(R.id.statusTv);
        }
    }

    /**
     * Views of a field-update row: the verb text, the new value in operationTv, and an icon pair
     * whose background and image are chosen by the field that changed.
     */
    public static class UpdateHolder extends RecyclerView.ViewHolder {
        public TextView nameTxt;
        public TextView timeTxt;
        public TextView contentTxt;
        public TextView operationTv;
        public View iconBg;
        public ImageView iconImg;

        public UpdateHolder(View itemView) {
            super(itemView);
            nameTxt = (TextView) itemView.findViewById(R.id.nameTv);
            timeTxt = (TextView) itemView.findViewById(R.id.timeTv);
            contentTxt = (TextView) itemView.findViewById(R.id.contentTv);
            operationTv = (TextView) itemView.findViewById(R.id.operationTv);
            iconBg = itemView.findViewById(R.id.iconBg);
            iconImg = (ImageView) itemView.findViewById(R.id.iconImg);
        }
    }

    /**
     * Holder for rows with an unknown action or reply content type (view type 8); nothing is bound
     * to it.
     */
    public static class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Views of a voice reply. audioLayout is the tappable bubble, and its width grows with the
     * clip's duration.
     */
    public static class ReplyAudioHolder extends RecyclerView.ViewHolder {
        public TextView nameTxt;
        public TextView timeTxt;
        public TextView voiceTxt;
        public TextView statusTxt;
        public ImageView voiceImg;
        public CircleImageView avatarImg;
        public View audioLayout;

        public ReplyAudioHolder(View itemView) {
            super(itemView);
            nameTxt = (TextView) itemView.findViewById(R.id.nameTv);
            timeTxt = (TextView) itemView.findViewById(R.id.timeTv);
            voiceTxt = (TextView) itemView.findViewById(R.id.voiceTv);
            statusTxt = (TextView) itemView.findViewById(R.id.statusTv);
            voiceImg = (ImageView) itemView.findViewById(R.id.voiceImg);
            avatarImg = (CircleImageView) itemView.findViewById(R.id.avatarImg);
            audioLayout = itemView.findViewById(R.id.contentAudioLayout);
        }
    }

    /**
     * Views of a photo reply. contentImg also carries, in its tag, the Glide target that is
     * currently loading into it.
     */
    public static class ReplyImageHolder extends RecyclerView.ViewHolder {
        public TextView nameTxt;
        public TextView timeTxt;
        public ImageView contentImg;
        public TextView statusTxt;
        public CircleImageView avatarImg;

        public ReplyImageHolder(View itemView) {
            super(itemView);
            nameTxt = (TextView) itemView.findViewById(R.id.nameTv);
            timeTxt = (TextView) itemView.findViewById(R.id.timeTv);
            contentImg = (ImageView) itemView.findViewById(R.id.contentImg);
            statusTxt = (TextView) itemView.findViewById(R.id.statusTv);
            avatarImg = (CircleImageView) itemView.findViewById(R.id.avatarImg);
        }
    }

    /**
     * Views of a rich-text reply, whose HTML body is rendered in a WebView.
     */
    public static class RichReplyHolder extends RecyclerView.ViewHolder {
        public TextView nameTxt;
        public TextView timeTxt;
        public WebView webview;
        public TextView statusTxt;
        public CircleImageView avatarImg;

        public RichReplyHolder(View itemView) {
            super(itemView);
            nameTxt = (TextView) itemView.findViewById(R.id.nameTv);
            timeTxt = (TextView) itemView.findViewById(R.id.timeTv);
            webview = (WebView) itemView.findViewById(R.id.webview);
            statusTxt = (TextView) itemView.findViewById(R.id.statusTv);
            avatarImg = (CircleImageView) itemView.findViewById(R.id.avatarImg);
        }
    }

    /**
     * Views of a plain-text reply, whose text may contain emoticon codes.
     */
    public static class ReplyHolder extends RecyclerView.ViewHolder {
        public TextView nameTxt;
        public TextView timeTxt;
        public TextView contentTxt;
        public TextView statusTxt;
        public CircleImageView avatarImg;

        public ReplyHolder(View itemView) {
            super(itemView);
            nameTxt = (TextView) itemView.findViewById(R.id.nameTv);
            timeTxt = (TextView) itemView.findViewById(R.id.timeTv);
            contentTxt = (TextView) itemView.findViewById(R.id.contentTv);
            statusTxt = (TextView) itemView.findViewById(R.id.statusTv);
            avatarImg = (CircleImageView) itemView.findViewById(R.id.avatarImg);
        }
    }

    /**
     * Keeps the list by reference and fixes both voice bubble widths from the screen size once. A
     * later change of screen width therefore does not resize bubbles in this adapter instance.
     */
    public TicketDetailAdapter(RxAppCompatActivity context, List<TicketTimeLine> timeLines) {
        this.mContext = context;
        this.mTimeLines = timeLines;
        mMaxItemWidth = (int) (CommonUtils.getScreenSize().x * 0.5f);
        mMinItemWidth = (int) (CommonUtils.getScreenSize().x * 0.18f);
    }

    /**
     * Replaces any earlier listener; pass null to make failed-status taps do nothing.
     */
    public void setOnResendListener(OnReSendListener onResendListener) {
        mOnResendListener = onResendListener;
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty timeline instead of throwing.
        return mTimeLines == null ? 0 : mTimeLines.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Chooses the layout code from the item's action and, for replies, from its content type.
        // It also stores the same code in the item through setItem_type, because onBindViewHolder
        // reads the code back from the item, not from the holder. RecyclerView asks for the view
        // type before binding, so the code is stored in time. Codes: 1 update, 2 text, 3 photo, 4
        // voice, 5 category, 6 reopen, 7 create, 8 unknown, 9 rich text.
        int viewType = 2;
        TicketTimeLine timeLine = mTimeLines.get(position);
        String action = timeLine.getAction();
        // A switch on a String throws NullPointerException when the string is null, so every item
        // must carry an action.
        switch (action) {
            case "update_category":
                timeLine.setItem_type(5);
                viewType = 5;
                break;
            case "ticket_reply":
                // Each content type is compared with the literal on the left, so a null content
                // type falls through to the unknown code 8, as does any type not listed.
                String contentType = timeLine.getContent_type();
                if ("text".equals(contentType)) {
                    timeLine.setItem_type(2);
                    viewType = 2;
                } else if ("photo".equals(contentType)) {
                    timeLine.setItem_type(3);
                    viewType = 3;
                } else if ("audio".equals(contentType)) {
                    timeLine.setItem_type(4);
                    viewType = 4;
                } else if ("rich_text".equals(contentType)) {
                    timeLine.setItem_type(9);
                    viewType = 9;
                } else {
                    timeLine.setItem_type(8);
                    viewType = 8;
                }
                break;
            case "reopen_ticket":
                timeLine.setItem_type(6);
                viewType = 6;
                break;
            case "create_ticket":
                timeLine.setItem_type(7);
                viewType = 7;
                break;
            case "update_ticket":
                timeLine.setItem_type(1);
                viewType = 1;
                break;
            // Unrecognised actions get code 8, which onCreateViewHolder maps to the empty holder.
            default:
                timeLine.setItem_type(8);
                viewType = 8;
                break;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Maps the code from getItemViewType to a layout and holder. The default branch covers 8
        // and any unexpected code with the empty layout.
        switch (viewType) {
            case 1:
                View updateView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_detail_update, null);
                viewHolder = new UpdateHolder(updateView);
                break;
            case 5:
                View categoryView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_detail_update_category, null);
                viewHolder = new UpdateCategoryHolder(categoryView);
                break;
            case 2:
                View replyView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_detail_reply, null);
                viewHolder = new ReplyHolder(replyView);
                break;
            case 3:
                View imgView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_detail_reply_img, null);
                viewHolder = new ReplyImageHolder(imgView);
                break;
            case 4:
                View voiceView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_detail_reply_voice, null);
                viewHolder = new ReplyAudioHolder(voiceView);
                break;
            case 6:
                View reopenView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_detail_reopen, null);
                viewHolder = new ReopenHolder(reopenView);
                break;
            case 7:
                View createView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_detail_create, null);
                viewHolder = new CreateHolder(createView);
                break;
            case 9:
                View richReplyView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_detail_reply_rich_reply, null);
                viewHolder = new RichReplyHolder(richReplyView);
                break;
            default:
                View emptyView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_empty, null);
                viewHolder = new EmptyHolder(emptyView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Binds by the code stored in the item by getItemViewType. Only codes with a branch below
        // receive data, and the empty holder needs none.
        final TicketTimeLine ticketTimeLine = mTimeLines.get(position);
        // Shared by the branches for the row's author. An agent id of -1 marks an entry without an
        // agent, which reply rows show as a customer reply.
        long agentId;
        MAgent agent;
        switch (ticketTimeLine.getItem_type()) {
            case 1:
                UpdateHolder updateHolder = (UpdateHolder) holder;
                // Every branch starts by showing the item's updated_at string, parsed into a Date
                // and formatted as display text.
                updateHolder.timeTxt.setText(TimeUtils.parseTime(TimeUtils.getDateFromString(ticketTimeLine.getUpdated_at()).getTime()));
                agentId = ticketTimeLine.getAgent_id();
                // Only an agent found in the local cache sets and shows the name; an id of -1 or
                // an unknown id leaves nameTxt untouched.
                if (agentId != -1) {
                    agent = MQApplication.getInstance().getAgentById(agentId);
                    if (agent != null) {
                        updateHolder.nameTxt.setVisibility(View.VISIBLE);
                        updateHolder.nameTxt.setText(agent.getRealname());
                    }
                }
                // The update content is JSON of the changed fields, read into a map from field
                // name to new value. The anonymous TypeToken subclass keeps the generic map type
                // that erasure would otherwise drop.
                Type mapType = new TypeToken<HashMap<String, Object>>() {
                }.getType();
                HashMap<String, Object> updateMap = GsonUtils.fromJson(ticketTimeLine.getContent(), mapType);
                // Each recognised key overwrites the same two texts and the same icon pair. When
                // the map holds several recognised keys, the one visited last is what shows, and
                // HashMap gives no fixed visiting order.
                Iterator<Map.Entry<String, Object>> iterator = updateMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> next = iterator.next();
                    String key = next.getKey();
                    Object value = next.getValue();
                    if ("status".equals(key)) {
                        // Two status values get their own label and icon: "processed" shows the
                        // resolved label with the completed icon, and "closed" the closed label.
                        // Any other status is shown as received, with the closed icon. That branch
                        // casts the value to CharSequence, so it expects a JSON string.
                        if ("processed".equals(value)) {
                            updateHolder.contentTxt.setText("将工单设置为");
                            updateHolder.operationTv.setText("已解决");
                            updateHolder.iconBg.setBackgroundResource(R.drawable.bg_ticket_completed);
                            updateHolder.iconImg.setImageResource(R.drawable.ic_ticket_completed);
                        } else if ("closed".equals(value)) {
                            updateHolder.contentTxt.setText("将工单设置为");
                            updateHolder.operationTv.setText("已关闭");
                            updateHolder.iconBg.setBackgroundResource(R.drawable.bg_ticket_closed);
                            updateHolder.iconImg.setImageResource(R.drawable.ic_ticket_closed);
                        } else {
                            updateHolder.contentTxt.setText("将工单设置为");
                            updateHolder.operationTv.setText((CharSequence) value);
                            updateHolder.iconBg.setBackgroundResource(R.drawable.bg_ticket_closed);
                            updateHolder.iconImg.setImageResource(R.drawable.ic_ticket_closed);
                        }
                    } else if ("assignee_id".equals(key)) {
                        updateHolder.contentTxt.setText("将工单指派给");
                        if (value != null) {
                            String id = value.toString();
                            Double v = Double.parseDouble(id);
                            MAgent agentById = MQApplication.getInstance().getAgentById(v.longValue());
                            if (agentById != null) {
                                updateHolder.operationTv.setText(agentById.getRealname());
                            }
                            updateHolder.iconBg.setBackgroundResource(R.drawable.bg_ticket_assign);
                            updateHolder.iconImg.setImageResource(R.drawable.ic_ticket_assign);
                        }
                    } else if ("group_id".equals(key)) {
                        updateHolder.contentTxt.setText("将工单指派给");
                        if (value != null) {
                            String id = value.toString();
                            Double v = Double.parseDouble(id);
                            AgentGroup groupById = MQApplication.getInstance().getAgentGroupById(v.intValue());
                            if (groupById != null) {
                                updateHolder.operationTv.setText(groupById.getName());
                            }
                            updateHolder.iconBg.setBackgroundResource(R.drawable.bg_ticket_assign);
                            updateHolder.iconImg.setImageResource(R.drawable.ic_ticket_assign);
                        }
                    } else if ("cc".equals(key)) {
                        updateHolder.contentTxt.setText("将工单抄送给");
                        TicketCc ticketCC = GsonUtils.fromJson(value, TicketCc.class);
                        ArrayList<Long> agents = ticketCC.getAgents();
                        StringBuilder builder = new StringBuilder();
                        if (!CommonUtils.isEmpty(agents)) {
                            for (Long l : agents) {
                                long aId = l;
                                if (aId != -1) {
                                    MAgent agent1 = MQApplication.getInstance().getAgentById(aId);
                                    if (agent1 != null) {
                                        builder.append(agent1.getRealname());
                                        builder.append(",");
                                    }
                                }
                            }
                        }
                        ArrayList<Long> groups = ticketCC.getAgent_groups();
                        if (!CommonUtils.isEmpty(groups)) {
                            for (Long l : groups) {
                                long gId = l;
                                if (gId != -1) {
                                    AgentGroup groupById = MQApplication.getInstance().getAgentGroupById((int) gId);
                                    if (groupById != null) {
                                        builder.append(groupById.getName());
                                        builder.append(",");
                                    }
                                }
                            }
                        }
                        // Drops the trailing comma, so "A,B," becomes "A,B". A builder of exactly
                        // one character is left as it is.
                        if (builder.length() > 1) {
                            builder.deleteCharAt(builder.length() - 1);
                        }
                        updateHolder.operationTv.setText(builder.toString());
                        // When both id lists are null or empty, the verb switches to the
                        // cancelled-cc text, and operationTv shows the empty string built above.
                        if (CommonUtils.isEmpty(agents) && CommonUtils.isEmpty(groups)) {
                            updateHolder.contentTxt.setText("取消了抄送");
                        }
                        updateHolder.iconBg.setBackgroundResource(R.drawable.bg_ticket_category);
                        updateHolder.iconImg.setImageResource(R.drawable.ic_ticket_category);
                    } else if ("category_id".equals(key)) {
                        updateHolder.contentTxt.setText("将工单设置为");
                        if (value != null) {
                            String id = value.toString();
                            Double v = Double.parseDouble(id);
                            TicketCategory categeorieById = MQApplication.getInstance().getTicketCategeorieById(v.longValue());
                            if (categeorieById != null) {
                                updateHolder.operationTv.setText(categeorieById.getName());
                            }
                        }
                        updateHolder.iconBg.setBackgroundResource(R.drawable.bg_ticket_category);
                        updateHolder.iconImg.setImageResource(R.drawable.ic_ticket_category);
                    }
                }
                break;
            case 2:
                ReplyHolder replyHolder = (ReplyHolder) holder;
                // Clears any resend listener left from an earlier binding of this reused holder,
                // since only the failed state below sets one.
                replyHolder.statusTxt.setOnClickListener(null);
                replyHolder.timeTxt.setText(TimeUtils.parseTime(TimeUtils.getDateFromString(ticketTimeLine.getUpdated_at()).getTime()));
                agentId = ticketTimeLine.getAgent_id();
                if (agentId != -1) {
                    agent = MQApplication.getInstance().getAgentById(agentId);
                    if (agent != null) {
                        replyHolder.avatarImg.setVisibility(View.VISIBLE);
                        replyHolder.nameTxt.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load(agent.getAvatar())
                                .placeholder(R.drawable.ic_default_avatar)
                                .error(R.drawable.ic_default_avatar).into(replyHolder.avatarImg);
                        replyHolder.nameTxt.setText(agent.getRealname());
                    }
                    // Send status 0 shows as sent, 1 as sending, and any other value as failed.
                    // The sent text names the channel from the reply's type, and a type outside
                    // the five listed leaves the status text unchanged.
                    if (ticketTimeLine.getSend_status() == 0) {
                        String type = ticketTimeLine.getType();
                        if ("internal".equals(type)) {
                            replyHolder.statusTxt.setText("已发送内部消息");
                            // Internal notes get a bubble background with 12 dp horizontal and 6
                            // dp vertical padding. Other types drop the padding and use a
                            // transparent background, which undoes the bubble when a holder that
                            // showed an internal note is reused.
                            replyHolder.contentTxt.setPadding(CommonUtils.dip2px(12), CommonUtils.dip2px(6), CommonUtils.dip2px(12), CommonUtils.dip2px(6));
                            replyHolder.contentTxt.setBackgroundResource(R.drawable.bg_ticket_internal);
                        } else if ("weixin".equals(type)) {
                            replyHolder.contentTxt.setPadding(0, 0, 0, 0);
                            replyHolder.statusTxt.setText("已发送他微信");
                            replyHolder.contentTxt.setBackgroundColor(0X00000000);
                        } else if ("sdk".equals(type)) {
                            replyHolder.contentTxt.setPadding(0, 0, 0, 0);
                            replyHolder.statusTxt.setText("已发送应用");
                            replyHolder.contentTxt.setBackgroundColor(0X00000000);
                        } else if ("weibo".equals(type)) {
                            replyHolder.contentTxt.setPadding(0, 0, 0, 0);
                            replyHolder.statusTxt.setText("已发送他微博");
                            replyHolder.contentTxt.setBackgroundColor(0X00000000);
                        } else if ("email".equals(type)) {
                            replyHolder.contentTxt.setPadding(0, 0, 0, 0);
                            replyHolder.statusTxt.setText("已发送他邮箱");
                            replyHolder.contentTxt.setBackgroundColor(0X00000000);
                        }
                        replyHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_normal));
                    } else if (ticketTimeLine.getSend_status() == 1) {
                        String type = ticketTimeLine.getType();
                        if ("internal".equals(type)) {
                            // While a reply is sending, only the non-internal branch sets the
                            // sending label; both branches restyle the bubble by type.
                            replyHolder.contentTxt.setPadding(CommonUtils.dip2px(12), CommonUtils.dip2px(6), CommonUtils.dip2px(12), CommonUtils.dip2px(6));
                            replyHolder.contentTxt.setBackgroundResource(R.drawable.bg_ticket_internal);
                        } else {
                            replyHolder.contentTxt.setPadding(0, 0, 0, 0);
                            replyHolder.statusTxt.setText("发送中");
                            replyHolder.contentTxt.setBackgroundColor(0X00000000);
                        }
                        replyHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_normal));
                    } else {
                        String type = ticketTimeLine.getType();
                        if ("internal".equals(type)) {
                            replyHolder.contentTxt.setPadding(CommonUtils.dip2px(12), CommonUtils.dip2px(6), CommonUtils.dip2px(12), CommonUtils.dip2px(6));
                            replyHolder.contentTxt.setBackgroundResource(R.drawable.bg_ticket_internal);
                        } else {
                            replyHolder.contentTxt.setPadding(0, 0, 0, 0);
                            replyHolder.contentTxt.setBackgroundColor(0X00000000);
                        }
                        replyHolder.statusTxt.setText("发送失败");
                        replyHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_failed));
                        // The failed state makes the status text tappable. The listener passes the
                        // bound item back so its owner can send it again.
                        replyHolder.statusTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mOnResendListener != null) {
                                    mOnResendListener.onResend(ticketTimeLine);
                                }
                            }
                        });
                    }
                } else {
                    // With agent id -1 the row is a customer reply. The status text is cleared,
                    // and a default avatar and a fixed customer-reply label are shown.
                    replyHolder.statusTxt.setText("");
                    replyHolder.avatarImg.setVisibility(View.VISIBLE);
                    replyHolder.nameTxt.setVisibility(View.VISIBLE);
                    replyHolder.avatarImg.setImageResource(R.drawable.ic_default_avatar);
                    replyHolder.nameTxt.setText("顾客回复");
                }
                // Content is cast to String and turned into a SpannableString, with emoticon codes
                // replaced by images sized by the 20 passed here. Content that is not a String
                // throws ClassCastException.
                SpannableString emotionText = MQEmotionUtil.getEmotionText(replyHolder.contentTxt.getContext(), (String) ticketTimeLine.getContent(), 20);
                replyHolder.contentTxt.setText(emotionText);
                break;
            case 3:
                // Final because the Glide callback below writes into this holder after the bitmap
                // arrives.
                final ReplyImageHolder imageHolder = (ReplyImageHolder) holder;
                imageHolder.timeTxt.setText(TimeUtils.parseTime(TimeUtils.getDateFromString(ticketTimeLine.getUpdated_at()).getTime()));
                agentId = ticketTimeLine.getAgent_id();
                if (agentId != -1) {
                    agent = MQApplication.getInstance().getAgentById(agentId);
                    if (agent != null) {
                        imageHolder.avatarImg.setVisibility(View.VISIBLE);
                        imageHolder.nameTxt.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load(agent.getAvatar())
                                .placeholder(R.drawable.ic_default_avatar)
                                .error(R.drawable.ic_default_avatar).into(imageHolder.avatarImg);
                        imageHolder.nameTxt.setText(agent.getRealname());
                    }
                } else {
                    imageHolder.statusTxt.setText("");
                    imageHolder.avatarImg.setVisibility(View.VISIBLE);
                    imageHolder.nameTxt.setVisibility(View.VISIBLE);
                    imageHolder.avatarImg.setImageResource(R.drawable.ic_default_avatar);
                    imageHolder.nameTxt.setText("顾客回复");
                }
                String url = ticketTimeLine.getMedia_url();
                if (url == null) {
                    url = "file://" + ticketTimeLine.getLocal_path();
                }
                final String finalUrl = url;
                // The bitmap is requested as a square, each side a quarter of the smaller screen
                // side. A 1080 by 1920 screen gives min(270, 480) = 270 pixels.
                int width = Math.min(MQUtils.getScreenWidth(mContext) / 4, MQUtils.getScreenHeight(mContext) / 4);
                // The previous Glide target stored in the view's tag is cleared first. Otherwise a
                // load started for the row this holder showed before could still finish into it
                // after reuse.
                Object oldTarget = imageHolder.contentImg.getTag();
                if (oldTarget instanceof SimpleTarget) {
                    Glide.clear((SimpleTarget<?>) oldTarget);
                }
                // Glide's into returns the target it was given, and that target is saved as the
                // new tag so the next bind can cancel it.
                imageHolder.contentImg.setTag(Glide.with(mContext).load(url).asBitmap().dontAnimate().into(new SimpleTarget<Bitmap>(width, width) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        imageHolder.contentImg.setImageDrawable(ImageUtils.getRoundedDrawable(mContext, resource, 12));
                        // When the last row's image arrives, the activity scrolls to the bottom,
                        // since the row's height has just changed. The cast requires the adapter
                        // to be shown in a TicketDetailActivity.
                        if (position == getItemCount() - 1) {
                            ((TicketDetailActivity) mContext).scrollContentToBottom();
                        }
                        // The preview click is attached only once the bitmap has loaded. It opens
                        // the preview screen with the image directory and the same URL used for
                        // loading.
                        imageHolder.contentImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mContext.startActivity(MQPhotoPreviewActivity.newIntent(mContext, StorageUtil.getImageDir(), finalUrl));
                            }
                        });
                    }
                }));
                // Same status rules as text replies, but without restyling the image; the failed
                // branch attaches the resend listener.
                if (ticketTimeLine.getSend_status() == 0) {
                    String type = ticketTimeLine.getType();
                    if ("internal".equals(type)) {
                        imageHolder.statusTxt.setText("已发送内部消息");
                    } else if ("weixin".equals(type)) {
                        imageHolder.statusTxt.setText("已发送他微信");
                    } else if ("sdk".equals(type)) {
                        imageHolder.statusTxt.setText("已发送应用");
                    } else if ("weibo".equals(type)) {
                        imageHolder.statusTxt.setText("已发送他微博");
                    } else if ("email".equals(type)) {
                        imageHolder.statusTxt.setText("已发送他邮箱");
                    }
                    imageHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_normal));
                } else if (ticketTimeLine.getSend_status() == 1) {
                    imageHolder.statusTxt.setText("发送中");
                    imageHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_normal));
                } else {
                    imageHolder.statusTxt.setText("发送失败");
                    imageHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_failed));
                    imageHolder.statusTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnResendListener != null) {
                                mOnResendListener.onResend(ticketTimeLine);
                            }
                        }
                    });
                }
                break;
            case 4:
                // Voice rows set their avatar and name as the other reply rows do.
                ReplyAudioHolder audioHolder = (ReplyAudioHolder) holder;
                audioHolder.timeTxt.setText(TimeUtils.parseTime(TimeUtils.getDateFromString(ticketTimeLine.getUpdated_at()).getTime()));
                agentId = ticketTimeLine.getAgent_id();
                if (agentId != -1) {
                    agent = MQApplication.getInstance().getAgentById(agentId);
                    if (agent != null) {
                        audioHolder.avatarImg.setVisibility(View.VISIBLE);
                        audioHolder.nameTxt.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load(agent.getAvatar())
                                .placeholder(R.drawable.ic_default_avatar)
                                .error(R.drawable.ic_default_avatar).into(audioHolder.avatarImg);
                        audioHolder.nameTxt.setText(agent.getRealname());
                    }
                } else {
                    audioHolder.statusTxt.setText("");
                    audioHolder.avatarImg.setVisibility(View.VISIBLE);
                    audioHolder.nameTxt.setVisibility(View.VISIBLE);
                    audioHolder.avatarImg.setImageResource(R.drawable.ic_default_avatar);
                    audioHolder.nameTxt.setText("顾客回复");
                }
                // Sizes the bubble, sets the play icon and wires the tap for this row before the
                // status line is filled.
                handleBindVoiceItem(audioHolder, ticketTimeLine, position);
                if (ticketTimeLine.getSend_status() == 0) {
                    String type = ticketTimeLine.getType();
                    if ("internal".equals(type)) {
                        audioHolder.statusTxt.setText("已发送内部消息");
                    } else if ("weixin".equals(type)) {
                        audioHolder.statusTxt.setText("已发送他微信");
                    } else if ("sdk".equals(type)) {
                        audioHolder.statusTxt.setText("已发送应用");
                    } else if ("weibo".equals(type)) {
                        audioHolder.statusTxt.setText("已发送他微博");
                    } else if ("email".equals(type)) {
                        audioHolder.statusTxt.setText("已发送他邮箱");
                    }
                    audioHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_normal));
                } else if (ticketTimeLine.getSend_status() == 1) {
                    audioHolder.statusTxt.setText("发送中");
                    audioHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_normal));
                } else {
                    audioHolder.statusTxt.setText("发送失败");
                    audioHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_failed));
                    audioHolder.statusTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnResendListener != null) {
                                mOnResendListener.onResend(ticketTimeLine);
                            }
                        }
                    });
                }
                break;
            case 6:
                // The reopen row shows only the time and, for a known agent, the agent's name.
                ReopenHolder reopenHolder = (ReopenHolder) holder;
                reopenHolder.timeTxt.setText(TimeUtils.parseTime(TimeUtils.getDateFromString(ticketTimeLine.getUpdated_at()).getTime()));
                agentId = ticketTimeLine.getAgent_id();
                if (agentId != -1) {
                    agent = MQApplication.getInstance().getAgentById(agentId);
                    if (agent != null) {
                        reopenHolder.nameTxt.setVisibility(View.VISIBLE);
                        reopenHolder.nameTxt.setText(agent.getRealname());
                    }
                }
                break;
            case 7:
                CreateHolder createHolder = (CreateHolder) holder;
                createHolder.timeTxt.setText(TimeUtils.parseTime(TimeUtils.getDateFromString(ticketTimeLine.getUpdated_at()).getTime()));
                // The create event's content is the ticket itself, deserialized into Ticket to
                // read its text, conversation id and track id.
                Object content = ticketTimeLine.getContent();
                final Ticket ticket = GsonUtils.fromJson(content, Ticket.class);
                createHolder.contentTxt.setText(ticket.getContent());
                // The name line is a fixed customer prefix followed by the visitor name stored on
                // the timeline item.
                createHolder.nameTxt.setText("顾客 " + ticketTimeLine.getVisitName());
                final long convId = ticket.getConv_id();
                // A positive conversation id shows the link. Zero or a negative id hides it, which
                // also hides a link left visible on a reused holder.
                if (convId > 0) {
                    createHolder.conversationTxt.setVisibility(View.VISIBLE);
                    createHolder.conversationTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens ConversationActivity in history mode, passing the ticket's
                            // track id and the conversation id narrowed to int.
                            Bundle bundle = new Bundle();
                            bundle.putString("track_id", ticket.getTrack_id());
                            bundle.putInt("id", (int) convId);
                            bundle.putBoolean("isHistoryConversation", true);
                            Intent intent = new Intent(mContext, ConversationActivity.class);
                            intent.putExtras(bundle);
                            mContext.startActivity(intent);
                        }
                    });
                } else {
                    createHolder.conversationTxt.setVisibility(View.GONE);
                }
                break;
            case 9:
                RichReplyHolder richReplyHolder = (RichReplyHolder) holder;
                richReplyHolder.timeTxt.setText(TimeUtils.parseTime(TimeUtils.getDateFromString(ticketTimeLine.getUpdated_at()).getTime()));
                agentId = ticketTimeLine.getAgent_id();
                if (agentId != -1) {
                    agent = MQApplication.getInstance().getAgentById(agentId);
                    if (agent != null) {
                        richReplyHolder.avatarImg.setVisibility(View.VISIBLE);
                        richReplyHolder.nameTxt.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load(agent.getAvatar())
                                .placeholder(R.drawable.ic_default_avatar)
                                .error(R.drawable.ic_default_avatar).into(richReplyHolder.avatarImg);
                        richReplyHolder.nameTxt.setText(agent.getRealname());
                    }
                } else {
                    richReplyHolder.statusTxt.setText("");
                    richReplyHolder.avatarImg.setVisibility(View.VISIBLE);
                    richReplyHolder.nameTxt.setVisibility(View.VISIBLE);
                    richReplyHolder.avatarImg.setImageResource(R.drawable.ic_default_avatar);
                    richReplyHolder.nameTxt.setText("顾客回复");
                }
                // A background colour of 0 is fully transparent, so the row shows through the
                // WebView unless the internal bubble is set below.
                richReplyHolder.webview.setBackgroundColor(0);
                // LOAD_CACHE_ELSE_NETWORK takes resources referenced by the HTML from the WebView
                // cache even when they are stale, and fetches only what is not cached.
                richReplyHolder.webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                // Content is rendered as UTF-8 HTML with no base URL, so relative links inside it
                // have nothing to resolve against.
                richReplyHolder.webview.loadDataWithBaseURL(null, ticketTimeLine.getContent().toString(), "text/html", "utf-8", null);
                // Same status rules as the other reply rows; only internal notes change the
                // WebView background to the bubble.
                if (ticketTimeLine.getSend_status() == 0) {
                    String type = ticketTimeLine.getType();
                    if ("internal".equals(type)) {
                        richReplyHolder.statusTxt.setText("已发送内部消息");
                        richReplyHolder.webview.setBackgroundResource(R.drawable.bg_ticket_internal);
                    } else if ("weixin".equals(type)) {
                        richReplyHolder.statusTxt.setText("已发送他微信");
                    } else if ("sdk".equals(type)) {
                        richReplyHolder.statusTxt.setText("已发送应用");
                    } else if ("weibo".equals(type)) {
                        richReplyHolder.statusTxt.setText("已发送他微博");
                    } else if ("email".equals(type)) {
                        richReplyHolder.statusTxt.setText("已发送他邮箱");
                    }
                    richReplyHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_normal));
                } else if (ticketTimeLine.getSend_status() == 1) {
                    richReplyHolder.statusTxt.setText("发送中");
                    richReplyHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_normal));
                } else {
                    richReplyHolder.statusTxt.setText("发送失败");
                    richReplyHolder.statusTxt.setTextColor(mContext.getResources().getColor(R.color.ticket_send_failed));
                    richReplyHolder.statusTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnResendListener != null) {
                                mOnResendListener.onResend(ticketTimeLine);
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Binds one voice bubble. A tap routes to handleClickVoiceBtn with this item and the row index
     * captured at bind time. The width follows the duration, and the icon animates only on the row
     * held in mCurrentPlayingItemPosition.
     */
    private void handleBindVoiceItem(ReplyAudioHolder voiceMessageHolder, final TicketTimeLine timeLine, final int position) {
        voiceMessageHolder.audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickVoiceBtn(timeLine, position);
            }
        });
        ViewGroup.LayoutParams layoutParams = voiceMessageHolder.audioLayout.getLayoutParams();
        // A duration of -1 means not yet known, which holds until setVoiceMessageDuration measures
        // a downloaded or cached file. Such bubbles get no label and the minimum width.
        if (timeLine.getDuration() == -1) {
            voiceMessageHolder.voiceTxt.setText("");
            layoutParams.width = mMinItemWidth;
        } else {
            voiceMessageHolder.voiceTxt.setText(timeLine.getDuration() + "\"");
            // Width grows by mMaxItemWidth per 60 seconds on top of the minimum. With min 194 and
            // max 540, a 10-second clip gets 194 + 9 × 10 = 284 pixels, and a 60-second clip gets
            // 734.
            layoutParams.width = (int) (mMinItemWidth + (mMaxItemWidth / 60f) * timeLine.getDuration());
        }
        voiceMessageHolder.audioLayout.setLayoutParams(layoutParams);
        // Rows that are not playing get the still icon, so a reused holder does not keep
        // animating.
        if (mCurrentPlayingItemPosition != position) {
            voiceMessageHolder.voiceImg.setImageResource(R.drawable.mq_voice_left_normal);
        } else {
            voiceMessageHolder.voiceImg.setImageResource(R.drawable.mq_voice_left_playing);
            // The playing resource must be an AnimationDrawable for this cast to succeed; start
            // runs its frames.
            AnimationDrawable animationDrawable = (AnimationDrawable) voiceMessageHolder.voiceImg.getDrawable();
            animationDrawable.start();
        }
    }

    /**
     * 处理声音按钮的点击事件
     *
     * @param timeLine 声音消息
     * @param position       声音在列表中的位置
     */
    private void handleClickVoiceBtn(TicketTimeLine timeLine, int position) {
        // Without a local file, any current playback stops and this clip is downloaded, then
        // played once saved. A tap on the row that is already playing stops it. Otherwise the
        // local file plays, and the playing mark moves to this row.
        if (TextUtils.isEmpty(timeLine.getLocal_path())) {
            stopPlayVoice();
            downloadAndPlayVoice(timeLine, position);
        } else if (MQAudioPlayerManager.isPlaying() && mCurrentPlayingItemPosition == position) {
            stopPlayVoice();
        } else {
            startPlayVoiceAndRefreshList(timeLine.getLocal_path(), position);
        }
    }

    /**
     * 停止播放声音
     */
    public void stopPlayVoice() {
        // Stops the player, clears the playing row, then redraws every row so the animated icon
        // goes back to its still state.
        MQAudioPlayerManager.stop();
        mCurrentPlayingItemPosition = NO_POSITION;
        notifyDataSetChanged();
    }

    /**
     * 播放声音，同时刷新列表
     *
     * @param audioFilePath 要播放的语音文件路径
     * @param position      要播放的声音在列表中的位置
     */
    private void startPlayVoiceAndRefreshList(String audioFilePath, int position) {
        // 播放声音，同时更新列表
        MQAudioPlayerManager.playSound(audioFilePath, new MQAudioPlayerManager.Callback() {
            // Both the error and the completion callbacks clear the playing row and redraw, so the
            // icon stops when the clip ends or fails.
            @Override
            public void onError() {
                mCurrentPlayingItemPosition = NO_POSITION;
                notifyDataSetChanged();
            }

            @Override
            public void onCompletion() {
                mCurrentPlayingItemPosition = NO_POSITION;
                notifyDataSetChanged();
            }
        });
        // The row is marked after playSound has been called, and the redraw then starts the
        // animation on that row.
        mCurrentPlayingItemPosition = position;
        notifyDataSetChanged();
    }
    /**
     * 下载该语音并播放
     *
     * @param position 该语音在列表中的位置
     */
    private void downloadAndPlayVoice(final TicketTimeLine timeLine, final int position) {
        // Recording the row first lets the success handler tell whether a newer download has
        // replaced this one.
        mCurrentDownloadingItemPosition = position;
        final String voiceUrl = timeLine.getMedia_url();
        // The download runs on an IO thread, and the lifecycle binding unsubscribes once the
        // activity is destroyed.
        MQApplication.getInstance().getUploadApi().asynchronousDownload(voiceUrl)
                .compose(mContext.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<ResponseBody, Observable<File>>() {
                    @Override
                    public Observable<File> call(ResponseBody responseBody) {
                        // The body is written to the cache file named for this URL.
                        // setVoiceMessageDuration then stores the path and measured length on the
                        // item, all still off the main thread.
                        File voiceFile = MQAudioRecorderManager.getCachedVoiceFileByUrl(mContext, voiceUrl);
                        StorageUtil.writeFile(voiceFile, responseBody.byteStream());
                        setVoiceMessageDuration(timeLine, voiceFile.getAbsolutePath());
                        return Observable.just(voiceFile);
                    }
                })
                .compose(mContext.bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        // Plays only if no other download has started since. The local path is set
                        // again here, so later taps play the file directly.
                        if (mCurrentDownloadingItemPosition == position) {
                            timeLine.setLocal_path(file.getAbsolutePath());
                            startPlayVoiceAndRefreshList(file.getAbsolutePath(), position);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any error in the download, the file write or the measuring step ends the
                        // stream here with a toast.
                        ToastUtil.show(R.string.mq_download_audio_failure);
                    }
                });
    }

    /**
     * 插入消息时进行同步下载语音消息
     */
    public void downloadVoiceOnInsert(List<TicketTimeLine> ticketTimeLines) {
        // Prepares the voice items in a batch of new timeline entries on an IO thread. Clips
        // already on disk are only measured. Missing ones are downloaded one at a time with a
        // blocking call, and each finished download redraws the list.
        Observable.from(ticketTimeLines)
                .subscribeOn(Schedulers.io())
                .filter(new Func1<TicketTimeLine, Boolean>() {
                    @Override
                    public Boolean call(TicketTimeLine timeLine) {
                        // Only audio items can pass on. The local path is tried first; when it is
                        // empty or the file is gone, the cache file for the media URL is checked
                        // instead.
                        if (timeLine.getContent_type() != null && timeLine.getContent_type().equals("audio")) {
                            File localFile = null;
                            if (!TextUtils.isEmpty(timeLine.getLocal_path())) {
                                localFile = new File(timeLine.getLocal_path());
                            }
                            File voiceFile = (localFile == null || !localFile.exists()) ? MQAudioRecorderManager.getCachedVoiceFileByUrl(mContext, timeLine.getMedia_url()) : localFile;
                            if (voiceFile == null || !voiceFile.exists()) {
                                return true;
                            } else {
                                // A clip already on disk is measured here and then dropped from
                                // the stream. The string event posted on the default EventBus
                                // tells subscribers that an audio item changed.
                                setVoiceMessageDuration(timeLine, voiceFile.getAbsolutePath());
                                EventBus.getDefault().post("ticket_audio_message_update");
                                return false;
                            }
                        } else {
                            // Items that are not audio never reach the download step.
                            return false;
                        }
                    }
                })
                .cast(TicketTimeLine.class)
                .flatMap(new Func1<TicketTimeLine, Observable<TicketTimeLine>>() {
                    @Override
                    public Observable<TicketTimeLine> call(TicketTimeLine timeLine) {
                        try {
                            // The synchronous download blocks the current IO thread. A null body
                            // skips this item without raising an error.
                            ResponseBody responseBody = MQApplication.getInstance().getUploadApi().synchronousDownload(timeLine.getMedia_url()).execute().body();
                            if (responseBody == null) {
                                return Observable.empty();
                            }
                            File voiceFile = MQAudioRecorderManager.getCachedVoiceFileByUrl(mContext, timeLine.getMedia_url());
                            StorageUtil.writeFile(voiceFile, responseBody.byteStream());
                            setVoiceMessageDuration(timeLine, voiceFile.getAbsolutePath());
                            return Observable.just(timeLine);
                        } catch (IOException e) {
                            Logger.e(e.getMessage());
                            return Observable.empty();
                        }
                    }
                })
                .compose(mContext.bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketTimeLine>() {
                    @Override
                    public void call(TicketTimeLine voiceMessage) {
                        // Each downloaded clip triggers a full redraw, so its duration label and
                        // width appear.
                        notifyDataSetChanged();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors other than the caught IOException end the whole batch and are
                        // only logged.
                        Logger.e(throwable.getMessage());
                    }
                });
    }
    /**
     * 设置语音消息的时长
     */
    private void setVoiceMessageDuration(TicketTimeLine timeLine, String audioFilePath) {
        // Changes the item that the list itself holds. The path makes later taps play locally, and
        // the measured duration replaces -1 so the bubble gets a label and a width. It is called
        // from IO threads as well as from the main thread.
        timeLine.setLocal_path(audioFilePath);
        timeLine.setDuration(MQAudioPlayerManager.getDurationByFilePath(mContext, audioFilePath));
    }
    /**
     * Implemented by the list's owner to send a failed reply again; it receives the same item
     * object that the list holds.
     */
    public interface OnReSendListener {
        void onResend(TicketTimeLine timeLine);
    }
}
