/*
 * Shows one ticket's timeline and lets an agent reply to it over the ticket's channel, by email or
 * internally. Startup takes a whole ticket from the launching intent, or, given only an id, asks
 * the presenter for the ticket first and builds the views when showUpdateTicket answers. The
 * presenter reports back through the View callbacks here, which edit mTimeLines, the list the
 * adapter also holds. Each outgoing text, photo or audio reply is added at once as a local entry
 * whose id is the current millisecond time and whose send_status is 1. Photos and audio are first
 * uploaded for a key, and showReplySuccess or showSendError later finds the entry by that id. A
 * bottom sheet on the toolbar's more button closes, resolves or reopens the ticket.
 */
package com.meiqia.client.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.MFileMessage;
import com.meiqia.client.model.Ticket;
import com.meiqia.client.model.TicketCc;
import com.meiqia.client.model.TicketTimeLine;
import com.meiqia.client.model.UploadBean;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.presenter.TicketDetailPresenter;
import com.meiqia.client.presenter.impl.TicketDetailPresenterImpl;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.TagList;
import com.meiqia.client.ui.adapter.TicketDetailAdapter;
import com.meiqia.client.ui.widget.BadgeImageButton;
import com.meiqia.client.ui.widget.ClientInfoPopManager;
import com.meiqia.client.ui.widget.CustomKeyboardLayout;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.SimpleSubscriber;
import com.meiqia.client.utils.SimpleTextWatcher;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.meiqiasdk.activity.MQPhotoPickerActivity;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.ActivityEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 工单详情页面
 */
public class TicketDetailActivity extends AbsConversionActivity implements TicketDetailPresenter.View, View.OnClickListener, CustomKeyboardLayout.Callback, TicketDetailAdapter.OnReSendListener {

    /**
     * mInputState starts at 0, so a new screen is in text mode; the voice value is only compared
     * against, in the watcher and in handleSendText.
     */
    private static final int INPUT_STATE_TEXT = 0;
    private static final int INPUT_STATE_VOICE = 1;

    // 请求照相的requestCode
    private static final int REQUEST_CODE_CAMERA = 40;
    // 请求选择照片的requestCode
    private static final int REQUEST_CODE_PHOTO = 50;
    // 请求回复常用语文件的requestCode
    private static final int REQUEST_QUICK_REPLY = 30;
    /**
     * Request codes passed to updateTicketInfo and handed back to showUpdateSuccess, where each
     * one chooses the toast and the bottom sheet to show.
     */
    private static final int REQUEST_CLOSE = 210;
    private static final int REQUEST_RESOLVE = 211;
    private static final int REQUEST_REOPEN = 212;

    // 默认每页20条数据
    private static final int PAGE_COUNT = 20;
    /**
     * Values compared against Ticket.getChannel() in initTicketViews to label or hide the first
     * reply tab; the email and internal values are also written into mReplyType by the tab
     * selectors.
     */
    private static final String TYPE_SDK = "sdk";
    private static final String TYPE_WEIXIN = "weixin";
    private static final String TYPE_WEIBO = "weibo";
    private static final String TYPE_EMAIL = "email";
    // 私信
    private static final String TYPE_INTERNAL = "internal";

    // 输入框模式（语音还是文字）
    private int mInputState;
    // 表情按钮
    private View mEmotionBtn;
    // 语音按钮
    private View mVoiceBtn;
    // 底部输入框的容器
    private View mInputBox;
    // 输入框
    private EditText mInputEdt;
    // 发送文字按钮
    private BadgeImageButton mSendTextBtn;
    // 客服聊天界面视图
    private SuperRecyclerView mRecyclerView;
    // 客服聊天列表 adapter
    private TicketDetailAdapter mAdatper;
    // 页数
    private int mPage = 0;
    /**
     * Created in processLogic; the listeners and event handlers that call it assume it already
     * exists.
     */
    private TicketDetailPresenter mPresenter;
    // 工单
    private Ticket mTicket;
    /**
     * Read from the "ticket_id" extra with -1 as the default when the extra is missing, then
     * passed straight to getTicketInfo.
     */
    private int mTicketId;
    // 底部输入控件管理
    private CustomKeyboardLayout mCustomKeyboardLayout;
    /**
     * The same list instance is handed to TicketDetailAdapter, so every add, clear or field change
     * here must be followed by a notify call for the list view to match.
     */
    private List<TicketTimeLine> mTimeLines = new ArrayList<>();

    /**
     * Rebuilt by initTicketViews, showConversation, showConversationError, showVisitInfo and
     * showUpdateTicket; it stays null until one of them runs, which is why the touch listener, the
     * title click and onStop check for null.
     */
    private ClientInfoPopManager mClientInfoPopManager;
    private SharedPref mSharePref = SharedPref.getInstance();
    // 右上角电话按钮
    private View mPhoneBtn;
    /**
     * Appended after "tel:" to build the dial intent when the toolbar phone button is tapped.
     */
    private String mTelphone;

    // 发送按钮是否处于可发送状态
    private boolean isSendAbleStatus;
    private ImageView mEmojiSelectImg;
    private View mEmojiSelectIndicator;
    private ImageView mPhotoSelectImg;
    private View mPhotoSelectIndicator;
    private ImageView mVoiceSelectImg;
    private View mVoiceSelectIndicator;
    // 是否处于黑名单状态
    private boolean mIsInBlackList;
    public static boolean isShow = false;

    /**
     * Set by the "leave_message_list_update" event so that the next showTimeline scrolls to the
     * last row once, and then cleared there.
     */
    private boolean isScrollToBottom;
    private VisitInfo visitInfo;
    /**
     * True when the screen was opened with only a ticket id; it makes showUpdateTicket run
     * initTicketViews and makes initTicketViews choose the bottom sheet. Once set it stays true,
     * so each later showUpdateTicket also reruns initTicketViews.
     */
    private boolean isFromNotification;
    /**
     * Gate checked before sending, taking a photo or opening the picker; while it is false those
     * actions only show the unfinish_load toast.
     */
    private boolean isLoadFinish = true;
    private TextView mTitleTv;
    private View mTitleRl;
    private View mMoreBtn;
    // sdk 选择按钮
    private TextView mTabSdkTxt;
    // sdk 指示器
    private View mTabSdkIndicator;
    // 邮箱 选择按钮
    private TextView mTabEmailTxt;
    // 邮箱 指示器
    private View mTabEmailIndicator;
    // 内部 选择按钮
    private TextView mTabInternalTxt;
    // 内部指示器
    private View mTabInternalIndicator;
    // 底部的view
    private View mFinishView;
    /**
     * Each of the three tab containers gets a third of the screen width in initView.
     */
    private View mTabSdkLayout;
    private View mTabEmailLayout;
    private View mTabInternalLayout;
    // 回复方式 sdk / email / etc
    private String mReplyType;
    private String mReplyTo;

    /**
     * Switches the send button to its active look when the box has text and back to grey when it
     * is empty; the two animation methods track isSendAbleStatus, so calling them on every
     * keystroke only animates on an actual change of state.
     */
    private TextWatcher mInputTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(s)) {
                startSentTextFocusedAnimation();
            } else {
                startSendTextUnFocusedAnimation();
            }
            // changeToTextModel makes the edit text and emoji button visible and closes the voice
            // keyboard if it is open.
            if (mInputState == INPUT_STATE_TEXT) {
                changeToTextModel();
            }
        }
    };

    /**
     * Finds the input bar, the list and the reply tabs, and connects the text watcher and the
     * keyboard layout to this activity.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ticket_detail);

        mInputBox = getViewById(R.id.input_box);
        mInputEdt = getViewById(R.id.input_et);
        mInputEdt.addTextChangedListener(mInputTextWatcher);
        mSendTextBtn = getViewById(R.id.btn_send_text);
        mEmotionBtn = getViewById(R.id.btn_conversation_emotion);
        mVoiceBtn = getViewById(R.id.btn_conversation_voice);
        mCustomKeyboardLayout = getViewById(R.id.editToolbar);
        // Passing this as the Callback routes audio recorder results, photo picker requests and
        // scroll requests from the keyboard layout back to the overridden methods below.
        mCustomKeyboardLayout.init(this, mInputEdt, this);

        mEmojiSelectIndicator = getViewById(R.id.btn_conversation_emotion_indicator);
        mEmojiSelectImg = getViewById(R.id.btn_conversation_emotion_img);
        mPhotoSelectIndicator = getViewById(R.id.btn_conversation_photo_indicator);
        mPhotoSelectImg = getViewById(R.id.btn_conversation_photo_img);
        mVoiceSelectIndicator = getViewById(R.id.btn_conversation_voice_indicator);
        mVoiceSelectImg = getViewById(R.id.btn_conversation_voice_img);
        // Ratings are not offered on tickets, so that button is hidden even though setListener
        // still attaches a click listener to it.
        getViewById(R.id.btn_conversation_rating).setVisibility(View.GONE);

        // 下拉刷新列表
        mRecyclerView = getViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setRefreshingColorResources(R.color.primary_dark_material_light, R.color.primary_dark_material_light, R.color.primary_dark_material_light, R.color.primary_dark_material_light);
        // Tapping the load-failed view resets to page 0 and requests the first page again; mTicket
        // must already be set for this to work.
        mRecyclerView.setmLoadFailedOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage = 0;
                mPresenter.getTicketTimeLine(String.valueOf(mTicket.getId()), mPage, PAGE_COUNT);
            }
        });

        // The adapter gets the shared mTimeLines list, and resend taps on failed rows come back
        // through onResend.
        mAdatper = new TicketDetailAdapter(this, mTimeLines);
        mAdatper.setOnResendListener(this);
        mRecyclerView.setAdapter(mAdatper);

        mFinishView = getViewById(R.id.view_finish_view);

        mTabSdkTxt = getViewById(R.id.leave_tab_sdk_txt);
        mTabSdkIndicator = getViewById(R.id.leave_tab_sdk_indicator);

        mTabEmailTxt = getViewById(R.id.leave_tab_email_txt);
        mTabEmailIndicator = getViewById(R.id.leave_tab_email_indicator);

        mTabInternalTxt = getViewById(R.id.leave_tab_internal_txt);
        mTabInternalIndicator = getViewById(R.id.leave_tab_internal_indicator);

        // Each tab is a third of the screen width and R.dimen.leave_tab_height tall; on a screen
        // 1080 px wide every tab is 360 px wide.
        Point point = CommonUtils.getScreenSize();
        float tabheight = getResources().getDimension(R.dimen.leave_tab_height);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(point.x / 3, (int) tabheight);
        mTabEmailLayout = getViewById(R.id.leave_tab_email_layout);
        mTabEmailLayout.setLayoutParams(lp);
        mTabSdkLayout = getViewById(R.id.leave_tab_sdk_layout);
        mTabSdkLayout.setLayoutParams(lp);
        mTabInternalLayout = getViewById(R.id.leave_tab_internal_layout);
        mTabInternalLayout.setLayoutParams(lp);
    }

    @Override
    protected void setListener() {
        getViewById(R.id.leave_tab_email_layout).setOnClickListener(this);
        getViewById(R.id.leave_tab_sdk_layout).setOnClickListener(this);
        getViewById(R.id.leave_tab_internal_layout).setOnClickListener(this);

        getViewById(R.id.btn_conversation_replies).setOnClickListener(this);
        getViewById(R.id.btn_conversation_photo).setOnClickListener(this);
        getViewById(R.id.btn_conversation_voice).setOnClickListener(this);
        getViewById(R.id.btn_conversation_camera).setOnClickListener(this);
        getViewById(R.id.btn_conversation_rating).setOnClickListener(this);
        getViewById(R.id.btn_conversation_emotion).setOnClickListener(this);
        mSendTextBtn.setOnClickListener(this);
        // A touch on the list closes every input keyboard, resets the three bottom indicators and
        // hides the client popup.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCustomKeyboardLayout.closeAllKeyboard();
                    hideAllSelectIndicator();
                    if (mClientInfoPopManager != null) {
                        mClientInfoPopManager.dismissClientInfo();
                    }
                }
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // handles clicks after the keyboards are closed.
                return false;
            }
        });
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // A ticket passed in the "ticket" extra lets the views be built at once; otherwise only an
        // id is available and the views wait for the presenter's answer.
        mPresenter = new TicketDetailPresenterImpl(mMeiqiaApi, this, this);
        mTicket = (Ticket) getIntent().getSerializableExtra("ticket");
        if (mTicket != null) {
            initTicketViews();
        } else {
            mTicketId = getIntent().getIntExtra("ticket_id", -1);
            isFromNotification = true;
            // The answer arrives in showUpdateTicket, which calls initTicketViews because
            // isFromNotification is now true.
            mPresenter.getTicketInfo(mTicketId);
        }
    }

    // 根据新的 ticket_id 重新请求数据
    @Override
    protected void onNewIntent(Intent intent) {
        // For an activity that is already running, a new intent swaps in the new ticket id and
        // reloads; the views are rebuilt when showUpdateTicket answers.
        super.onNewIntent(intent);
        mTicketId = intent.getIntExtra("ticket_id", -1);
        isFromNotification = true;
        mPresenter.getTicketInfo(mTicketId);
    }

    // 初始化 views
    private void initTicketViews() {
        // Asks for the timeline page in mPage (0 on first load); the rows arrive in showTimeline.
        mPresenter.getTicketTimeLine(String.valueOf(mTicket.getId()), mPage, PAGE_COUNT);
        // Visit info is fetched only when both visit id and track id exist; the answer arrives in
        // showVisitInfo, which rebuilds the popup. Without them the popup is built at once without
        // visit data.
        if (mTicket.getVisit_id() != null && mTicket.getTrack_id() != null) {
            mPresenter.getVisitInfo(mTicket.getVisit_id(), mTicket.getTrack_id());
        } else {
            mClientInfoPopManager = new ClientInfoPopManager(this, null, mTicket);
        }

        // 根据不同的来源展示不同的 sdkTab 样式
        String channel = mTicket.getChannel();
        // The reply type starts as the ticket's own channel; the tab selectors below may overwrite
        // it.
        mReplyType = mTicket.getChannel();
        // Example: channel "sdk" selects the first tab, labelled reply_to_sdk, keeping mReplyType
        // "sdk"; channel "email" takes the last branch, so the first tab is hidden, the internal
        // tab is selected and mReplyType becomes "internal".
        if (TYPE_SDK.equals(channel)) {
            selectSdkTab();
            mTabSdkTxt.setText(R.string.reply_to_sdk);
        } else if (TYPE_WEIXIN.equals(channel)) {
            selectSdkTab();
            mTabSdkTxt.setText(R.string.reply_to_weixin);
        } else if (TYPE_WEIBO.equals(channel)) {
            // For weibo only the first tab's label changes; no tab is selected, so mReplyType
            // keeps the channel value set above.
            mTabSdkTxt.setText(R.string.reply_to_weibo);
        } else {
            // Any other channel hides the first tab entirely; showAttrs and requestAttrs later
            // check this to decide whether to select the email tab.
            mTabSdkLayout.setVisibility(View.GONE);
            selectInternalTab();
        }

        updateTitle();
        // This path expects the options menu to exist already, since mPhoneBtn is assigned in
        // onCreateOptionsMenu.
        if (isFromNotification) {
            if (mTicket.getStatus().equals("closed") || mTicket.getStatus().equals("processed")) {
                mPhoneBtn.setVisibility(View.GONE);
                showClosedlBootSheet();
            } else {
                showNormalBootSheet();
            }
        }
        // Closed or processed tickets cannot take replies, so the whole input bar is hidden;
        // getStatus() must be non-null for the equals calls.
        if ("processed".equals(mTicket.getStatus()) || mTicket.getStatus().equals("closed")) {
            mInputBox.setVisibility(View.GONE);
        }
    }

    /**
     * Gives creation entries (item_type 7 or action "create_ticket") the visitor's name; it does
     * nothing while visitInfo is null, which is why showVisitInfo runs it again over the rows
     * already loaded.
     */
    private void updateCreateItemName(List<TicketTimeLine> mTimeLines) {
        for (TicketTimeLine line : mTimeLines) {
            if ((line.getItem_type() == 7 || TextUtils.equals(line.getAction(), "create_ticket")) && visitInfo != null) {
                line.setVisitName(visitInfo.getName());
            }
        }
    }

    /**
     * Called with one page of timeline rows: page 0 replaces the list and any other page is
     * appended. Names are filled in before the rows join the shared list.
     */
    @Override
    public void showTimeline(List<TicketTimeLine> ticketTimeLines) {
        updateCreateItemName(ticketTimeLines);
        mRecyclerView.hideProgress();
        if (mPage == 0) {
            mTimeLines.clear();
        }
        mTimeLines.addAll(ticketTimeLines);
        // Only the newly arrived rows are handed over for voice download, not the whole list.
        mAdatper.downloadVoiceOnInsert(ticketTimeLines);
        mAdatper.notifyDataSetChanged();
        if (isScrollToBottom) {
            scrollContentToBottom();
            isScrollToBottom = false;
        }
    }

    /**
     * Finds the local entry by its temporary id and copies the server's id, source, times, content
     * and media URL onto it. send_status goes to 0, while local fields such as local_path and
     * item_type stay as they were.
     */
    @Override
    public void showReplySuccess(TicketTimeLine resp, long id) {
        int index = 0;
        int size = mTimeLines.size();
        for (int i = 0; i < size; i++) {
            TicketTimeLine timeLine = mTimeLines.get(i);
            if (timeLine.getId() != id) {
                continue;
            }
            timeLine.setId(resp.getId());
            timeLine.setSource(resp.getSource());
            timeLine.setTicket_id(resp.getTicket_id());
            timeLine.setCreated_at(resp.getCreated_at());
            timeLine.setUpdated_at(resp.getUpdated_at());
            timeLine.setEnterprise_id(resp.getEnterprise_id());
            timeLine.setContent(resp.getContent());
            timeLine.setSend_status(0);
            timeLine.setMedia_url(resp.getMedia_url());
            index = i;
            break;
        }
        // If no entry matches the id, index stays 0 and the first row is refreshed.
        mAdatper.notifyItemChanged(index);
    }

    /**
     * Marks the entry with the given temporary id as failed (send_status 2) and scrolls it into
     * view; the upload paths call this on error, and the presenter can also call it.
     */
    @Override
    public void showSendError(long id) {
        int index = 0;
        int size = mTimeLines.size();
        for (int i = 0; i < size; i++) {
            TicketTimeLine timeLine = mTimeLines.get(i);
            if (timeLine.getId() != id) {
                continue;
            }
            timeLine.setSend_status(2);
            index = i;
            break;
        }
        mAdatper.notifyItemChanged(index);
        mRecyclerView.getRecyclerView().smoothScrollToPosition(index);
    }

    /**
     * The popup is built with the conversation first, because requestAttrs updates that popup once
     * the attributes arrive.
     */
    @Override
    public void showConversation(Conversation conversation) {
        mClientInfoPopManager = new ClientInfoPopManager(this, conversation, mTicket);
        requestAttrs(conversation);
    }

    @Override
    public void showConversationError() {
        mClientInfoPopManager = new ClientInfoPopManager(this, null, mTicket);
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    /**
     * Ends any pull-to-refresh spinner before showing the error toast.
     */
    @Override
    public void showError(String error) {
        mRecyclerView.hideProgress();
        ToastUtil.show(error);
    }

    /**
     * Result of a ticket update; requestCode is the code passed to updateTicketInfo. Codes 201 to
     * 203 from onActivityResult have no case here, so they only update the stored ticket and the
     * popup.
     */
    @Override
    public void showUpdateSuccess(Ticket ticket, int requestCode) {
        mTicket = ticket;
        mClientInfoPopManager.updateTicket(mTicket);
        // For close and resolve, the sheet depends on the status the server returns: if it really
        // changed, the closed sheet that only offers reopen is attached.
        switch (requestCode) {
            case REQUEST_CLOSE:
                ToastUtil.show("工单已关闭");
                if (mTicket.getStatus().equals("closed")) {
                    showClosedlBootSheet();
                } else {
                    showNormalBootSheet();
                }
                break;
            case REQUEST_RESOLVE:
                ToastUtil.show("工单已标记为解决");
                if (mTicket.getStatus().equals("processed")) {
                    showClosedlBootSheet();
                } else {
                    showNormalBootSheet();
                }
                break;
            case REQUEST_REOPEN:
                ToastUtil.show("重新打开成功");
                showNormalBootSheet();
                break;
        }
    }

    /**
     * The first time a ticket arrives by id, mTicket is still null, so the popup is created with
     * the new ticket before updateTicket is called on it.
     */
    @Override
    public void showUpdateTicket(Ticket ticket) {
        if (mTicket == null) {
            mClientInfoPopManager = new ClientInfoPopManager(this, null, ticket);
        }
        mTicket = ticket;
        mClientInfoPopManager.updateTicket(mTicket);
        if (isFromNotification) {
            initTicketViews();
        }
        // Unlike initTicketViews, this branch does not hide the phone button or the input bar.
        if (mTicket.getStatus().equals("closed") || mTicket.getStatus().equals("processed")) {
            showClosedlBootSheet();
        } else {
            showNormalBootSheet();
        }
    }

    /**
     * Stores the visitor info, renames the creation rows already shown, rebuilds the popup with
     * track id and visit info, then asks for attributes, which arrive in showAttrs.
     */
    @Override
    public void showVisitInfo(VisitInfo visitInfo) {
        this.visitInfo = visitInfo;
        updateCreateItemName(mTimeLines);
        mAdatper.notifyDataSetChanged();
        mClientInfoPopManager = new ClientInfoPopManager(this, mTicket.getTrack_id(), visitInfo, mTicket);
        mPresenter.getAttrs(mTicket.getTrack_id());
    }

    /**
     * Attributes are pushed into the popup, and a non-empty "email" attribute makes email a reply
     * option.
     */
    @Override
    public void showAttrs(HashMap<String, String> map) {
        mClientInfoPopManager.updateAttrs(map);
        mClientInfoPopManager.updateAttrs();
        mClientInfoPopManager.updateViewpager();

        String eamil = map.get("email");
        if (!CommonUtils.isEmpty(eamil)) {
            mTabEmailLayout.setVisibility(View.VISIBLE);
            // The email tab is selected only when the first tab is hidden, so an sdk or weixin
            // ticket keeps its own channel. Example: an email-channel ticket whose visitor has an
            // email ends with the email tab selected and mReplyType "email".
            if (mTabSdkLayout.getVisibility() != View.VISIBLE) {
                selectEmailTab();
            }
        }
    }

    /**
     * Handles the send button, the input toolbar buttons, the phone button and the three reply
     * tabs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_text:
                handleSendText("text", null);
                break;
            case R.id.btn_conversation_emotion: // 点击切换表情输入键盘
                // The indicator follows the state before the toggle: if the emoji keyboard is
                // showing now, the toggle below will close it, so the indicator is hidden.
                if (mCustomKeyboardLayout.isEmotionKeyboardVisible()) {
                    hideEmojiSelectIndicator();
                } else {
                    showEmojiSelectIndicator();
                }
                hideVoiceSelectIndicator();
                hidePhotoSelectIndicator();
                mCustomKeyboardLayout.toggleEmotionOriginKeyboard();
                break;
            case R.id.btn_conversation_photo: // 点击切换图片选择键盘
                if (mCustomKeyboardLayout.isPhotoKeyboardVisible()) {
                    hidePhotoSelectIndicator();
                } else {
                    showPhotoSelectIndicator();
                }
                hideEmojiSelectIndicator();
                hideVoiceSelectIndicator();
                mCustomKeyboardLayout.togglePhotoOriginKeyboard();
                break;
            case R.id.btn_conversation_camera:
                // The camera path also checks isLoadFinish; the photo arrives in onActivityResult
                // under REQUEST_CODE_CAMERA.
                choosePhotoFromCamera();
                hideAllSelectIndicator();
                break;
            case R.id.btn_conversation_voice: // 点击切换语音录入键盘
                if (mCustomKeyboardLayout.isVoiceKeyboardVisible()) {
                    hideVoiceSelectIndicator();
                } else {
                    showVoiceSelectIndicator();
                }
                hideEmojiSelectIndicator();
                hidePhotoSelectIndicator();
                mCustomKeyboardLayout.toggleVoiceOriginKeyboard();
                break;
            case R.id.btn_conversation_replies: // 回复模板
                // The chosen reply comes back in onActivityResult under REQUEST_QUICK_REPLY.
                Intent intent = new Intent(this, QuickRepliesActivity.class);
                startActivityForResult(intent, REQUEST_QUICK_REPLY);
                hideAllSelectIndicator();
                break;
            case R.id.phone:
                // FLAG_ACTIVITY_NEW_TASK starts the dialer as its own task.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTelphone));
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialIntent);
                break;
            case R.id.leave_tab_sdk_layout:
                selectSdkTab();
                break;
            case R.id.leave_tab_email_layout:
                selectEmailTab();
                break;
            case R.id.leave_tab_internal_layout:
                selectInternalTab();
                break;
        }
    }

    /**
     * Builds the custom title view and the toolbar buttons; tapping the title shows the client
     * popup anchored on the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversation_title, menu);
        MenuItem item = menu.findItem(R.id.title);
        View view = item.getActionView();
        mTitleRl = view.findViewById(R.id.title_rl);
        mTitleTv = (TextView) view.findViewById(R.id.title_tv);
        mTitleTv.setVisibility(View.VISIBLE);
        mTitleRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClientInfoPopManager != null) {
                    mClientInfoPopManager.showClientInfo(mToolbar);
                }
            }
        });
        // The ticket may have arrived before the menu existed, so the title, phone button and
        // bottom sheet are set here as well; updateTitle and the sheet methods do nothing while
        // their views are null.
        updateTitle();
        mMoreBtn = view.findViewById(R.id.more);
        mPhoneBtn = view.findViewById(R.id.phone);
        mPhoneBtn.setOnClickListener(this);
        if (mTicket != null) {
            if (mTicket.getStatus().equals("closed") || mTicket.getStatus().equals("processed")) {
                mPhoneBtn.setVisibility(View.GONE);
                showClosedlBootSheet();
            } else {
                showNormalBootSheet();
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called by the keyboard layout once a recording is long enough: a local audio row (item_type
     * 4, send_status 1, id from the current millisecond time) is added and scrolled to, then
     * uploaded.
     */
    @Override
    public void onAudioRecorderFinish(int time, String filePath) {
        TicketTimeLine timeLine = new TicketTimeLine();
        timeLine.setId(System.currentTimeMillis());
        timeLine.setDuration(time);
        timeLine.setLocal_path(filePath);
        timeLine.setSend_status(1);
        timeLine.setItem_type(4);
        timeLine.setContent_type("audio");
        timeLine.setType(mReplyType);
        timeLine.setCreated_at(TimeUtils.parseLongToTime(System.currentTimeMillis()));
        timeLine.setUpdated_at(TimeUtils.parseLongToTime(System.currentTimeMillis()));
        timeLine.setAction("ticket_reply");
        timeLine.setAgent_id(MQApplication.getInstance().getLoginAgent().getId());
        mTimeLines.add(timeLine);
        mAdatper.notifyItemChanged(mAdatper.getItemCount());
        mRecyclerView.getRecyclerView().smoothScrollToPosition(mAdatper.getItemCount());
        // The upload result sends the reply through sendReplyMessage, which reports back with the
        // same temporary id.
        sendVoiceMessage(timeLine);
    }

    @Override
    public void onAudioRecorderTooShort() {
        ToastUtil.show(R.string.record_record_time_is_short);
    }

    /**
     * The scroll is posted so it runs after the list has laid out the new rows; an empty list is
     * skipped because the target position would be -1.
     */
    @Override
    public void scrollContentToBottom() {
        if (mRecyclerView.getRecyclerView().getAdapter() != null && mRecyclerView.getRecyclerView().getAdapter().getItemCount() > 0) {
            mRecyclerView.getRecyclerView().post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.getRecyclerView().scrollToPosition(mRecyclerView.getRecyclerView().getAdapter().getItemCount() - 1);
                }
            });
        }
    }

    @Override
    public void onAudioRecorderNoPermission() {
        ToastUtil.show(R.string.mq_recorder_no_permission);
    }

    @Override
    public void onSelectedPhotosChanged(ArrayList<String> selectedPhotos) {

    }

    /**
     * The picker's result returns in onActivityResult under REQUEST_CODE_PHOTO; while loading it
     * only shows a toast.
     */
    @Override
    public void chooseFromPhotoPicker() {
        if (isLoadFinish) {
            startActivityForResult(MQPhotoPickerActivity.newIntent(this, null, 6, null, getString(R.string.mq_send)), REQUEST_CODE_PHOTO);
        } else {
            ToastUtil.show(R.string.unfinish_load);
        }
    }

    /**
     * Handles results for the camera, the photo picker, quick replies and the ticket field pickers
     * under codes 100 and 201 to 203.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The photo is sent only if external storage is mounted and the camera actually wrote a
        // file at cameraPicPath.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            File file = new File(cameraPicPath);
            if (file.exists()) {
                sendImageMessage(cameraPicPath);
            }
        }

        // Each selected image becomes its own local row and its own upload.
        if (requestCode == REQUEST_CODE_PHOTO && resultCode == RESULT_OK) {
            ArrayList<String> photosList = MQPhotoPickerActivity.getSelectedImages(data);
            for (String photo : photosList) {
                sendImageMessage(photo);
            }
        }

        // The quick reply text is appended to whatever is already in the box; plain text then
        // waits for the agent to press send.
        if (requestCode == REQUEST_QUICK_REPLY && resultCode == RESULT_OK && data != null) {
            boolean richText = data.getBooleanExtra("rich_content", false);
            String content = data.getStringExtra("reply_content");
            mInputEdt.append(content);
            // Rich text is sent at once: handleSendText reads the whole box, including text typed
            // earlier, while the extra carries only the quick reply content.
            if (richText) {
                ApiParams apiParams = new ApiParams("content", content);
                handleSendText("rich_text", apiParams);
            }
        }

        // After tag editing, the popup and title are refreshed from their current data.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            ArrayList<Integer> ids = data.getIntegerArrayListExtra("tags");
            TagList tagList = new TagList();
            tagList.addAll(ids);
            mClientInfoPopManager.updateAttrs();
            mClientInfoPopManager.updateViewpager();
            updateTitle();
        }

        // Updates the ticket's cc from the returned TicketCc; the result returns to
        // showUpdateSuccess with code 202.
        if (requestCode == 202 && data != null) {
            TicketCc cc = (TicketCc) data.getSerializableExtra("cc");
            ApiParams apiParams = new ApiParams();
            apiParams.put("cc", cc);
            mPresenter.updateTicketInfo(String.valueOf(mTicket.getId()), apiParams, 202);
        }

        // Assignee and group are each sent only when present, parsed to long; a value that is not
        // numeric makes Long.parseLong throw NumberFormatException.
        if (requestCode == 203 && data != null) {
            String assignee_id = data.getStringExtra("assignee_id");
            String group_id = data.getStringExtra("group_id");
            ApiParams apiParams = new ApiParams();
            if (!CommonUtils.isEmpty(assignee_id)) {
                apiParams.put("assignee_id", Long.parseLong(assignee_id));
            }
            if (!CommonUtils.isEmpty(group_id)) {
                apiParams.put("group_id", Long.parseLong(group_id));
            }
            mPresenter.updateTicketInfo(String.valueOf(mTicket.getId()), apiParams, 203);
        }

        // The category id must be a numeric string, since it goes straight to Long.parseLong.
        if (requestCode == 201 && data != null) {
            String category_id = data.getStringExtra("category_id");
            ApiParams apiParams = new ApiParams();
            apiParams.put("category_id", Long.parseLong(category_id));
            mPresenter.updateTicketInfo(String.valueOf(mTicket.getId()), apiParams, 201);
        }

    }

    @Override
    public void onFileMessageDownloadFailure(MFileMessage message, int errorCode, String msg) {

    }

    @Override
    public void onFileMessageExpired(MFileMessage message) {

    }

    /**
     * Sends a failed row again in the way that matches its content type: photo and audio upload
     * the local file again, and text resends the stored content. Other types are only reset to
     * pending.
     */
    @Override
    public void onResend(TicketTimeLine timeline) {
        if ("photo".equals(timeline.getContent_type())) {
            uploadImageAndSend(timeline);
        } else if ("audio".equals(timeline.getContent_type())) {
            uploadVoiceAndSend(timeline);
        } else if ("text".equals(timeline.getContent_type())) {
            sendReplyMessage((String) timeline.getContent(), timeline.getType(), "text", timeline.getId(), null);
        }
        // The row goes back to pending (1) and is found by id for the refresh; if it is not found,
        // row 0 is refreshed.
        timeline.setSend_status(1);
        int index = 0;
        int size = mTimeLines.size();
        for (int i = 0; i < size; i++) {
            TicketTimeLine e = mTimeLines.get(i);
            if (timeline.getId() == e.getId()) {
                index = i;
                break;
            }
        }
        mAdatper.notifyItemChanged(index);
    }

    /**
     * Hides the client popup when the screen stops being visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // 隐藏用户信息浮窗
        if (mClientInfoPopManager != null) {
            mClientInfoPopManager.dismissClientInfo();
        }
    }

    /**
     * Handles string events. The list-update event reloads the ticket and page 0 and asks
     * showTimeline to scroll to the bottom; mTicket must be set.
     */
    public void onEventMainThread(String event) {
        switch (event) {
            case "leave_message_list_update":
                isScrollToBottom = true;
                mPresenter.getTicketInfo(mTicket.getId());
                mPage = 0;
                mPresenter.getTicketTimeLine(String.valueOf(mTicket.getId()), mPage, PAGE_COUNT);
                break;
            // 更新用户信息
            case "event_update_conversation_attr":
                // Assumes the client popup already exists.
                mClientInfoPopManager.updateAttrs();
                mClientInfoPopManager.updateViewpager();
                updateTitle();
                break;
            // Redraws every row so audio rows reflect the change.
            case "ticket_audio_message_update":
                mAdatper.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Needs both the title view from the menu and the ticket; each of those paths calls it because
     * either may come first.
     */
    private void updateTitle() {
        if (mTitleTv != null && mTicket != null) {
            mTitleTv.setText(mTicket.getTitle());
        }
    }

    /**
     * Replaces the more button's click listener so the closed-ticket sheet opens, whose only
     * handled item is reopen; before the menu exists it does nothing.
     */
    private void showClosedlBootSheet() {
        if (mMoreBtn != null) {
            mMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is built on every tap, not once, so it always uses the listener
                    // attached last.
                    int sheetRes = R.menu.menu_ticket_closed;
                    BottomSheet.Builder builder = new BottomSheet.Builder(TicketDetailActivity.this, R.style.BottomSheet_StyleDialog).sheet(sheetRes).listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.reopen:
                                    reopenTicket();
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    /**
     * Same as the closed sheet but inflates menu_ticket_black_closed; reopen is the only item
     * handled.
     */
    private void showBlackClosedlBootSheet() {
        if (mMoreBtn != null) {
            mMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int sheetRes = R.menu.menu_ticket_black_closed;
                    BottomSheet.Builder builder = new BottomSheet.Builder(TicketDetailActivity.this, R.style.BottomSheet_StyleDialog).sheet(sheetRes).listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.reopen: // 重新打开工单
                                    reopenTicket();
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    /**
     * Sheet for open tickets: close and resolved send status updates, and their results come back
     * to showUpdateSuccess.
     */
    private void showNormalBootSheet() {
        if (mMoreBtn != null) {
            mMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int sheetRes = R.menu.menu_ticket_more;
                    BottomSheet.Builder builder = new BottomSheet.Builder(TicketDetailActivity.this, R.style.BottomSheet_StyleDialog).sheet(sheetRes).listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.close:
                                    closeTicket();
                                    break;
                                case R.id.resolved:
                                    resolveTicket();
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    /**
     * Same as the normal sheet but inflates menu_ticket_black_more, with the same close and
     * resolve handling.
     */
    private void showBlackBootSheet() {
        if (mMoreBtn != null) {
            mMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int sheetRes = R.menu.menu_ticket_black_more;
                    BottomSheet.Builder builder = new BottomSheet.Builder(TicketDetailActivity.this, R.style.BottomSheet_StyleDialog).sheet(sheetRes).listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.close:
                                    closeTicket();
                                    break;
                                case R.id.resolved:
                                    resolveTicket();
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    /**
     * Each status change is tagged with its request code so showUpdateSuccess can tell which
     * action finished.
     */
    private void closeTicket() {
        ApiParams apiParams = new ApiParams();
        apiParams.put("status", "closed");
        mPresenter.updateTicketInfo(String.valueOf(mTicket.getId()), apiParams, REQUEST_CLOSE);
    }

    private void reopenTicket() {
        ApiParams apiParams = new ApiParams();
        apiParams.put("status", "reopen");
        mPresenter.updateTicketInfo(String.valueOf(mTicket.getId()), apiParams, REQUEST_REOPEN);
    }

    private void resolveTicket() {
        ApiParams apiParams = new ApiParams();
        apiParams.put("status", "processed");
        mPresenter.updateTicketInfo(String.valueOf(mTicket.getId()), apiParams, REQUEST_RESOLVE);
    }

    /**
     * Internal replies show every input button and style only the internal tab as selected.
     */
    private void selectInternalTab() {
        mReplyType = TYPE_INTERNAL;
        mTabSdkTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabSdkIndicator.setVisibility(View.GONE);
        mTabEmailTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabEmailIndicator.setVisibility(View.GONE);
        mTabInternalTxt.setTextColor(getResources().getColor(R.color.leave_tab_internal_selected));
        mTabInternalIndicator.setVisibility(View.VISIBLE);

        // These buttons are shown again because other states may have hidden them.
        getViewById(R.id.btn_conversation_emotion).setVisibility(View.VISIBLE);
        getViewById(R.id.btn_conversation_photo).setVisibility(View.VISIBLE);
        getViewById(R.id.btn_conversation_voice).setVisibility(View.VISIBLE);
        getViewById(R.id.btn_conversation_camera).setVisibility(View.VISIBLE);
    }

    /**
     * The email tab only changes tab styling and mReplyType; it leaves the input buttons as they
     * are.
     */
    private void selectEmailTab() {
        mReplyType = TYPE_EMAIL;
        mTabSdkTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabSdkIndicator.setVisibility(View.GONE);
        mTabEmailTxt.setTextColor(getResources().getColor(R.color.leave_tab_email_selected));
        mTabEmailIndicator.setVisibility(View.VISIBLE);

        mTabInternalTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabInternalIndicator.setVisibility(View.GONE);
    }

    /**
     * The first tab uses the ticket's own channel as the reply type, so a weixin ticket replies
     * with type "weixin".
     */
    private void selectSdkTab() {
        mReplyType = mTicket.getChannel();
        mTabSdkTxt.setTextColor(getResources().getColor(R.color.leave_tab_sdk_selected));
        mTabSdkIndicator.setVisibility(View.VISIBLE);
        mTabEmailTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabEmailIndicator.setVisibility(View.GONE);

        mTabInternalTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabInternalIndicator.setVisibility(View.GONE);

        getViewById(R.id.btn_conversation_emotion).setVisibility(View.VISIBLE);
        getViewById(R.id.btn_conversation_photo).setVisibility(View.VISIBLE);
        getViewById(R.id.btn_conversation_voice).setVisibility(View.VISIBLE);
        getViewById(R.id.btn_conversation_camera).setVisibility(View.VISIBLE);
    }

    // 用户选择拍照图片时，生成图片的文件路径
    private String cameraPicPath;

    // 客服给用户发送照相的图片
    private void choosePhotoFromCamera() {
        // Creates the picture folder if needed and asks the camera app to write to a new file
        // named after the current millisecond time, e.g. "<dir>/<millis>.jpg".
        if (isLoadFinish) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            String sdcardPath = CommonUtils.getPicStorePath(this);
            if (sdcardPath != null) {
                File file = new File(sdcardPath);
                file.mkdirs();
                String imageName = System.currentTimeMillis() + ".jpg";
                cameraPicPath = sdcardPath + "/" + imageName;
                // The path is kept in cameraPicPath, because onActivityResult reads it to find the
                // written file.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPicPath)));
                // If no camera app can handle the intent, startActivityForResult throws, and the
                // catch shows not_support_device.
                try {
                    startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
                } catch (Exception e) {
                    ToastUtil.show(R.string.not_support_device);
                }
            } else {
                ToastUtil.show(R.string.no_sdcard);
            }
        } else {
            ToastUtil.show(R.string.unfinish_load);
        }
    }

    /**
     * Resets the emoji, voice and photo indicators to their normal icons.
     */
    private void hideAllSelectIndicator() {
        hideEmojiSelectIndicator();
        hideVoiceSelectIndicator();
        hidePhotoSelectIndicator();
    }

    /**
     * Each show/hide pair toggles one bottom indicator bar and swaps its icon between the active
     * and normal drawables.
     */
    private void showEmojiSelectIndicator() {
        mEmojiSelectIndicator.setVisibility(View.VISIBLE);
        mEmojiSelectImg.setImageResource(R.drawable.ic_emoji_active);
    }

    private void hideEmojiSelectIndicator() {
        mEmojiSelectIndicator.setVisibility(View.GONE);
        mEmojiSelectImg.setImageResource(R.drawable.ic_emoji_normal);
    }

    private void showPhotoSelectIndicator() {
        mPhotoSelectIndicator.setVisibility(View.VISIBLE);
        mPhotoSelectImg.setImageResource(R.drawable.ic_image_active);
    }

    private void hidePhotoSelectIndicator() {
        mPhotoSelectIndicator.setVisibility(View.GONE);
        mPhotoSelectImg.setImageResource(R.drawable.ic_image_normal);
    }

    private void showVoiceSelectIndicator() {
        mVoiceSelectIndicator.setVisibility(View.VISIBLE);
        mVoiceSelectImg.setImageResource(R.drawable.ic_mic_active);
    }

    private void hideVoiceSelectIndicator() {
        mVoiceSelectIndicator.setVisibility(View.GONE);
        mVoiceSelectImg.setImageResource(R.drawable.ic_mic_normal);
    }

    // 发送消息，先把消息展示到自己的聊天界面上
    private void handleSendText(String type, ApiParams extra) {
        // Photos picked in the keyboard panel take priority: if any are selected, each is sent as
        // an image, the selection is cleared, and any typed text stays in the box.
        if (isLoadFinish) {
            ArrayList<String> selectedPhotos = mCustomKeyboardLayout.getSelectedPhotos();
            if (selectedPhotos.size() > 0) {
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    sendImageMessage(selectedPhotos.get(i));
                }
                mCustomKeyboardLayout.clearSelectedPhotos();
            } else {
                String inputStr = mInputEdt.getText().toString();
                // Text that is only whitespace is cleared from the box and not sent.
                if (TextUtils.isEmpty(inputStr.trim())) {
                    mInputEdt.setText("");
                }

                if (!TextUtils.isEmpty(inputStr.trim()) && mInputState == INPUT_STATE_TEXT) {
                    TicketTimeLine timeLine = new TicketTimeLine();
                    timeLine.setContent_type(type);
                    timeLine.setContent(mInputEdt.getText().toString());
                    // Text rows use item_type 2, with the current millisecond time as a temporary
                    // id that showReplySuccess or showSendError will match.
                    timeLine.setItem_type(2);
                    timeLine.setCreated_at(TimeUtils.parseLongToTime(System.currentTimeMillis()));
                    timeLine.setUpdated_at(TimeUtils.parseLongToTime(System.currentTimeMillis()));
                    timeLine.setSend_status(1);
                    timeLine.setId(System.currentTimeMillis());
                    timeLine.setAction("ticket_reply");
                    timeLine.setAgent_id(MQApplication.getInstance().getLoginAgent().getId());
                    timeLine.setType(mReplyType);
                    mTimeLines.add(timeLine);
                    mAdatper.notifyItemChanged(mAdatper.getItemCount());
                    mRecyclerView.getRecyclerView().smoothScrollToPosition(mAdatper.getItemCount());
                    // The content is read from the box again before it is cleared, so the local
                    // row and the sent reply carry the same text.
                    sendReplyMessage(mInputEdt.getText().toString(), mReplyType, type, timeLine.getId(), extra);

                    // Clearing the box fires the text watcher, which animates the send button back
                    // to grey.
                    mInputEdt.setText("");
                    changeToTextModel();
                } else if (mInputState == INPUT_STATE_VOICE) {
                    changeToTextModel();
                }
            }
        } else {
            ToastUtil.show(R.string.unfinish_load);
        }
    }

    /**
     * Builds the reply body from type, content and content_type, with the optional extra map
     * nested under "extra"; id is the local row's temporary id so the presenter's callback can
     * find that row.
     */
    private void sendReplyMessage(String content, String type, String contentType, long id, ApiParams apiParams) {
        ApiParams params = new ApiParams();
        params.put("type", type);
        params.put("content", content);
        params.put("content_type", contentType);
        if (apiParams != null) {
            params.put("extra", apiParams);
        }
        mPresenter.sendReply(String.valueOf(mTicket.getId()), params, id);
    }

    // 切换到文本输入模式
    private void changeToTextModel() {
        // Resets to text input, shows the edit text and emoji button if they are hidden, and
        // closes the voice keyboard.
        mInputState = INPUT_STATE_TEXT;

        if (!mInputEdt.isShown()) {
            mInputEdt.setVisibility(View.VISIBLE);
        }

        if (!mEmotionBtn.isShown() && mReplyTo != TYPE_EMAIL) {
            mEmotionBtn.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(mInputEdt.getText().toString())) {
        }

        if (mCustomKeyboardLayout.isVoiceKeyboardVisible()) {
            mCustomKeyboardLayout.closeVoiceKeyboard();
        }
    }

    /**
     * Photo rows use item_type 3 and keep the local file path, so the adapter can show the image
     * and onResend can upload it again.
     */
    private void sendImageMessage(String path) {
        TicketTimeLine timeLine = new TicketTimeLine();
        timeLine.setContent_type("photo");
        timeLine.setLocal_path(path);
        timeLine.setItem_type(3);
        timeLine.setCreated_at(TimeUtils.parseLongToTime(System.currentTimeMillis()));
        timeLine.setUpdated_at(TimeUtils.parseLongToTime(System.currentTimeMillis()));
        timeLine.setSend_status(1);
        timeLine.setId(System.currentTimeMillis());
        timeLine.setAction("ticket_reply");
        timeLine.setType(mReplyType);
        timeLine.setAgent_id(MQApplication.getInstance().getLoginAgent().getId());
        mTimeLines.add(timeLine);
        mAdatper.notifyItemChanged(mAdatper.getItemCount());
        mRecyclerView.getRecyclerView().smoothScrollToPosition(mAdatper.getItemCount());
        // The row is already on screen while the upload runs; the upload result decides whether it
        // becomes sent or failed.
        uploadImageAndSend(timeLine);
    }

    /**
     * Audio rows are already in the list by this point, so this only starts the upload.
     */
    private void sendVoiceMessage(TicketTimeLine timeLine) {
        uploadVoiceAndSend(timeLine);
    }

    /**
     * Uploads the photo as a multipart form field named "file" with file name "file.png" and type
     * application/octet-stream, then sends the returned photo_key as the reply content.
     */
    private void uploadImageAndSend(final TicketTimeLine timeLine) {
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "file.png", RequestBody.create(MediaType.parse("application/octet-stream"), new File(timeLine.getLocal_path()))).build();
        // The upload runs on the io scheduler, is unsubscribed when the activity is destroyed, and
        // delivers its result on the main thread, where the list can be changed.
        mUploadApi.upload(requestBody).subscribeOn(Schedulers.io()).compose(TicketDetailActivity.this.<UploadBean>bindUntilEvent(ActivityEvent.DESTROY)).observeOn(AndroidSchedulers.mainThread()).subscribe(new SimpleSubscriber<UploadBean>() {
            @Override
            public void onNext(UploadBean data) {
                sendReplyMessage(data.photo_key.toString(), timeLine.getType(), "photo", timeLine.getId(), null);
            }

            @Override
            public void onError(Throwable e) {
                // A failed upload marks the same row failed, which allows it to be resent.
                showSendError(timeLine.getId());
            }
        });
    }

    /**
     * Same flow as the photo upload, but the form file is named "file.amr" and the audio_key from
     * the answer is sent with content type "audio".
     */
    private void uploadVoiceAndSend(final TicketTimeLine timeLine) {
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "file.amr", RequestBody.create(MediaType.parse("application/octet-stream"), new File(timeLine.getLocal_path()))).build();
        mUploadApi.upload(requestBody).subscribeOn(Schedulers.io()).compose(TicketDetailActivity.this.<UploadBean>bindUntilEvent(ActivityEvent.DESTROY)).observeOn(AndroidSchedulers.mainThread()).subscribe(new SimpleSubscriber<UploadBean>() {
            @Override
            public void onNext(UploadBean data) {
                sendReplyMessage(data.audio_key.toString(), timeLine.getType(), "audio", timeLine.getId(), null);
            }

            @Override
            public void onError(Throwable e) {
                showSendError(timeLine.getId());
            }
        });
    }

    /**
     * Fetches the visitor attributes by the ticket's track id and stores them on the
     * conversation's visit info, which the popup reads.
     */
    private void requestAttrs(final Conversation conversation) {
        mMeiqiaApi.requestAttrs(mTicket.getTrack_id()).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                Logger.d("requestAttrs:" + MeiqiaEngine.toJsonString(o));
                try {
                    // A missing visit info or a value that is not a string raises inside the try,
                    // so the result is only logged and the popup is left unchanged.
                    conversation.getVisit_info().setAttrs(MeiqiaEngine.jsonToHashMap(o));
                    String eamil = (String) conversation.getVisit_info().getAttrs().get("email");
                    if (!TextUtils.isEmpty(eamil)) {
                        mTabEmailLayout.setVisibility(View.VISIBLE);
                        // Same rule as showAttrs: the email tab is selected only when the channel
                        // tab is hidden.
                        if (mTabSdkLayout.getVisibility() != View.VISIBLE) {
                            selectEmailTab();
                        }
                    }
                    mClientInfoPopManager.updateAttrs();
                    mClientInfoPopManager.updateViewpager();
                } catch (Exception e) {
                    Logger.e(e.getMessage() + " " + e.getClass().getSimpleName());
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.e(throwable.getMessage() + " " + throwable.getClass().getSimpleName());
            }
        });
    }

    /**
     * 发送消息按钮没有获得焦点时的动画
     */
    private void startSendTextUnFocusedAnimation() {
        // Runs only on a change from sendable to not sendable: the button shrinks and fades out
        // over 200 ms, switches to the grey icon and normal background, then grows back over
        // another 200 ms.
        if (Build.VERSION.SDK_INT >= 21) {
            mSendTextBtn.setElevation(0);
        }
        // The flag is set before the animation starts, so repeated calls during the first 200 ms
        // do not start a second animation.
        if (isSendAbleStatus) {
            isSendAbleStatus = false;
            ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 1.0f, 0.0f);
            ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 1.0f, 0.0f);
            ObjectAnimator alpha1 = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 1.0f, 0.0f);

            AnimatorSet set1 = new AnimatorSet();
            set1.setInterpolator(new AccelerateInterpolator());
            set1.setDuration(200);
            set1.play(scaleX1).with(scaleY1).with(alpha1);
            set1.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The drawables are swapped while the button is at scale 0 and fully
                    // transparent, so the change is hidden.
                    mSendTextBtn.setImageResource(R.drawable.ic_send_icon_grey);
                    mSendTextBtn.setBackgroundResource(R.drawable.send_back_normal);

                    ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 0f, 1.0f);
                    ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 0f, 1.0f);
                    ObjectAnimator alpha2 = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 0f, 1.0f);

                    AnimatorSet set2 = new AnimatorSet();
                    set2.setDuration(200);
                    set2.setInterpolator(new DecelerateInterpolator());
                    set2.play(scaleX2).with(scaleY2).with(alpha2);
                    set2.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set1.start();
        }
    }

    /**
     * 发送消息按钮获得焦点时的动画
     */
    private void startSentTextFocusedAnimation() {
        // Mirror of the unfocused animation: on a change to sendable, the button gets 3 dp of
        // elevation on API 21 and above and turns white on the pressed background between the same
        // two 200 ms halves.
        if (Build.VERSION.SDK_INT >= 21) {
            mSendTextBtn.setElevation(CommonUtils.dip2px(3));
        }
        if (!isSendAbleStatus) {
            isSendAbleStatus = true;

            ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 1.0f, 0.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 1.0f, 0.0f);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 1.0f, 0.0f);

            AnimatorSet set = new AnimatorSet();
            set.setDuration(200);
            set.setInterpolator(new AccelerateInterpolator());
            set.play(scaleX).with(scaleY).with(alpha);

            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSendTextBtn.setImageResource(R.drawable.ic_send_icon_white);
                    mSendTextBtn.setBackgroundResource(R.drawable.send_back_pressed);

                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 0f, 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 0f, 1.0f);
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 0f, 1.0f);

                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(200);
                    set.setInterpolator(new DecelerateInterpolator());
                    set.play(scaleX).with(scaleY).with(alpha);
                    set.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        }
    }
}
