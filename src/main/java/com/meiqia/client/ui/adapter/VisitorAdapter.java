/*
 * Renders visitor rows in a RecyclerView. Each row shows the visitor's generated name, the page
 * being viewed, an avatar, and icons picked from the visitor's operating system and browser names.
 * The int type passed at construction decides how the invite button behaves, together with the
 * app-wide manual invitation config and the isShowVisitBtn flag, and later checks in
 * onBindViewHolder override earlier ones. Tapping an open invite stamps the visitor's update time,
 * hands the visitor to the registered OnInviteClickListener and starts an invite update timer for
 * its track id.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.ManualInvationConfig;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.TimeUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class VisitorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private List<VisitInfo> mItemDatas;

    /**
     * Only 0 enables invite handling, and 2, 3 and 4 always hide the invite button.
     */
    private int mType;
    private OnInviteClickListener onInviteClickListener;
    /**
     * When false, the invite button is hidden for every type.
     */
    private boolean isShowVisitBtn;

    public VisitorAdapter(Context context, int type) {
        this.mContext = context;
        this.mType = type;
    }

    /**
     * 显示 通知按钮
     */
    public void setShowVisitBtn(boolean showVisitBtn) {
        isShowVisitBtn = showVisitBtn;
        // Redraws all rows because the flag affects the button on every row.
        notifyDataSetChanged();
    }

    public void setOnInviteClickListener(OnInviteClickListener onInviteClickListener) {
        this.onInviteClickListener = onInviteClickListener;
    }


    public List<VisitInfo> getmItemDatas() {
        return mItemDatas;
    }

    public void setmItemDatas(List<VisitInfo> mItemDatas) {
        // Does not notify, so the caller must refresh after replacing the list.
        this.mItemDatas = mItemDatas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_visitor, null);
        VisitHolder holder = new VisitHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VisitHolder visitHolder = (VisitHolder) holder;
        final VisitInfo visitInfo = mItemDatas.get(position);
        // 客人信息展示
        visitHolder.nameTv.setText(CommonUtils.generateVisitInfoName(-1L, visitInfo));
        // 当前浏览的页面
        String lastVisitPageUrl = visitInfo.getLast_visit_page_url_by_session();
        // A null title falls back to the page URL, so the text "null" is never shown.
        final String lastVisitPageName = visitInfo.getLast_visit_page_title_by_session();
        // The visiting label and page text are shown only when a last page URL exists; otherwise
        // both are hidden, which also clears what a recycled row showed.
        if (!CommonUtils.isEmpty(lastVisitPageUrl)) {
            visitHolder.visitingTv.setVisibility(View.VISIBLE);
            visitHolder.pageTv.setVisibility(View.VISIBLE);
            // The title and URL are HTML-encoded before they go into markup, so characters such as
            // < or ' cannot break the tag. For example, "a<b" becomes "a&lt;b".
            String pageName = TextUtils.htmlEncode(lastVisitPageName != null ? lastVisitPageName : lastVisitPageUrl);
            String source;
            // Only http and https URLs become a link, and any other value, such as a bare path,
            // shows the name as plain text.
            if (URLUtil.isNetworkUrl(lastVisitPageUrl)) {
                source = "<a href='" + TextUtils.htmlEncode(lastVisitPageUrl) + "'>"
                        + pageName + "</a> ";
            } else {
                source = pageName + " ";
            }
            // Html.fromHtml turns the anchor into a URLSpan, which the loop below looks up.
            Spannable s = (Spannable) Html.fromHtml(source);
            // Each link gets an extra span over the same range whose draw state turns underlining
            // off.
            for (URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
                s.setSpan(new UnderlineSpan() {
                    @Override
                    public void updateDrawState(TextPaint tp) {
                        tp.setUnderlineText(false);
                    }
                }, s.getSpanStart(u), s.getSpanEnd(u), 0);
            }
            visitHolder.pageTv.setText(s);
            // LinkMovementMethod makes the URLSpan respond to taps; without it the link text would
            // not open anything.
            visitHolder.pageTv.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            visitHolder.visitingTv.setVisibility(View.GONE);
            visitHolder.pageTv.setVisibility(View.GONE);
        }

        // 头像
        CommonUtils.showUserAvatar(mContext, visitHolder.avatarImg, visitInfo, true);
        // 是否显示通知按钮
        ManualInvationConfig manualInvationConfig = MQApplication.getInstance().getManualInvationConfig();
        // The invite is usable only for type 0 when the config exists and its status is "open".
        // Type 0 with no config or another status falls to the closed branch, which shows text
        // with no click action.
        if (mType == 0 && manualInvationConfig != null && manualInvationConfig.getStatus().equals("open")) {
            visitHolder.inviteTv.setVisibility(View.VISIBLE);
            visitHolder.inviteTv.setText("邀请对话");
            visitHolder.inviteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onInviteClickListener != null) {
                        // The time is stamped before the listener runs, so the listener receives
                        // the visitor with the new update time; nothing happens if no listener is
                        // registered.
                        visitInfo.setUpdate_on(TimeUtils.parseLongToTime(System.currentTimeMillis()));
                        onInviteClickListener.onInviteClicked(visitInfo);
                        MQApplication.getInstance().startInvitingUpdateTimer(visitInfo.getTrack_id());
                    }
                }
            });
            visitHolder.inviteTv.setTextColor(mContext.getResources().getColor(R.color.visitor_invite_color));
        } else if (mType == 0) {
            // 表示关闭邀请
            visitHolder.inviteTv.setText("邀请已关闭");
            // Clearing the listener stops a recycled row from still firing an earlier invite.
            visitHolder.inviteTv.setOnClickListener(null);
            visitHolder.inviteTv.setTextColor(mContext.getResources().getColor(R.color.grey_circle));

        } else {
            visitHolder.inviteTv.setVisibility(View.GONE);
        }
        // This overrides the visibility set above. Example: type 0 with an open config but
        // isShowVisitBtn false ends with the button hidden.
        if (isShowVisitBtn) {
            // 设置显示访客中按钮
            visitHolder.inviteTv.setVisibility(View.VISIBLE);
        } else {
            visitHolder.inviteTv.setVisibility(View.GONE);
        }
        // 这些类型下不显示邀请按钮
        if (4 == mType || 2 == mType || 3 == mType) {
            visitHolder.inviteTv.setVisibility(View.GONE);
        }
        // 操作系统
        String osFamily = visitInfo.getOs_family();
        // Exact names are tested before the generic contains("Windows"), so "Windows 7" and
        // "Windows 10" get their own icons and other Windows names share one. Unmatched names fall
        // to the unknown icon.
        if (osFamily.equals("Windows 7")) {
            visitHolder.deviceImg.setImageResource(R.drawable.ic_windows_7);
        } else if (osFamily.equals("Windows 10")) {
            visitHolder.deviceImg.setImageResource(R.drawable.ic_windows_10);
        } else if(osFamily.contains("Windows")) {
            visitHolder.deviceImg.setImageResource(R.drawable.ic_windows_xp_vista);
        } else if (osFamily.equals("Mac OS X")) {
            visitHolder.deviceImg.setImageResource(R.drawable.ic_os_x);
        } else if (osFamily.equals("Linux")) {
            visitHolder.deviceImg.setImageResource(R.drawable.ic_ubuntu);
        } else if (osFamily.equals("Android")) {
            visitHolder.deviceImg.setImageResource(R.drawable.ic_android);
        } else if (osFamily.equals("iOS")) {
            visitHolder.deviceImg.setImageResource(R.drawable.ic_ios);
        } else {
            visitHolder.deviceImg.setImageResource(R.drawable.ic_unknown);
        }
        // 浏览器
        String browserFamily = visitInfo.getBrowser_family();
        // Desktop and mobile variants of one browser share an icon, for example "Chrome" and
        // "Chrome Mobile", and any other name gets the unknown icon.
        if (browserFamily.equals("Chrome")) {
            visitHolder.browserImg.setImageResource(R.drawable.ic_chrome);
        } else if (browserFamily.equals("Firefox")) {
            visitHolder.browserImg.setImageResource(R.drawable.ic_firefox);
        } else if (browserFamily.equals("Edge")) {
            visitHolder.browserImg.setImageResource(R.drawable.ic_edge);
        } else if (browserFamily.equals("Safari")) {
            visitHolder.browserImg.setImageResource(R.drawable.ic_safari);
        } else if (browserFamily.equals("Maxthon")) {
            visitHolder.browserImg.setImageResource(R.drawable.ic_maxthon_for_pc);
        } else if (browserFamily.equals("QQ Browser")) {
            visitHolder.browserImg.setImageResource(R.drawable.ic_qq_browser);
        } else if (browserFamily.equals("IE")) {
            visitHolder.browserImg.setImageResource(R.drawable.ic_ie);
        } else if (browserFamily.equals("QQ Browser Mobile")) {
            visitHolder.browserImg.setImageResource(R.drawable.ic_qq_browser);
        } else if (browserFamily.equals("Sogou Explorer")) {
            visitHolder.browserImg.setImageResource(R.drawable.ic_sougou_browser);
        } else if (browserFamily.equals("Chrome Mobile")) {
            visitHolder.browserImg.setImageResource(R.drawable.ic_chrome);
        } else if (browserFamily.equals("Mobile Safari")) {
            visitHolder.browserImg.setImageResource(R.drawable.ic_safari);
        } else {
            visitHolder.browserImg.setImageResource(R.drawable.ic_unknown);
        }
    }

    @Override
    public int getItemCount() {
        return mItemDatas != null ? mItemDatas.size() : 0;
    }

    /**
     * Caches the row's views once per holder so that binding only fills them.
     */
    private class VisitHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatarImg;
        public TextView inviteTv, visitingTv, pageTv, nameTv;
        public ImageView browserImg;
        public ImageView deviceImg;

        public VisitHolder(View itemView) {
            super(itemView);
            avatarImg = (CircleImageView) itemView.findViewById(R.id.avatar_img);
            inviteTv = (TextView) itemView.findViewById(R.id.invite_text);
            visitingTv = (TextView) itemView.findViewById(R.id.visiting_text);
            nameTv = (TextView) itemView.findViewById(R.id.name_text);
            pageTv = (TextView) itemView.findViewById(R.id.page_text);
            browserImg = (ImageView) itemView.findViewById(R.id.browser_img);
            deviceImg = (ImageView) itemView.findViewById(R.id.device_img);
        }
    }

    /**
     * Receives the visitor whose invite button was tapped, after its update time has been stamped.
     */
    public interface OnInviteClickListener {
        void onInviteClicked(VisitInfo visitInfo);
    }
}
