/*
 * Runs the chat screen where a logged-in agent reads one visitor conversation and replies to it.
 * onCreate and onNewIntent resolve the conversation from intent extras. They look it up in the
 * conversation manager by track id or id, then fall back to the last conversation saved in the
 * database; when nothing matches, the presenter fetches it and showConversation finishes the
 * setup. Messages are held in mConversation's cached list and in mMessageList, which backs the
 * ConversationAdapter. Initial, older and newer pages are fetched from the streams endpoint, with
 * mEarlierId and mLaterId as cursors. Outgoing text, images, voice and rich replies go through
 * sendMCMessage, which sends to the visitor or posts an internal note depending on the selected
 * reply tab. Event-bus handlers merge pushed messages, and the toolbar bottom sheet runs
 * blacklist, close, redirect and summary actions.
 */
package com.meiqia.client.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.manager.CustomAttrsManager;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.BlackCustomer;
import com.meiqia.client.model.ConversationEndEvent;
import com.meiqia.client.model.EnterpriseFeatureConfig;
import com.meiqia.client.model.InputtingMessage;
import com.meiqia.client.model.MFileMessage;
import com.meiqia.client.model.MImageMessage;
import com.meiqia.client.model.MMessage;
import com.meiqia.client.model.MRatingMessage;
import com.meiqia.client.model.MRichReplyMessage;
import com.meiqia.client.model.MTextMessage;
import com.meiqia.client.model.MVoiceMessage;
import com.meiqia.client.model.UploadBean;
import com.meiqia.client.model.event.UpdateCustomField;
import com.meiqia.client.model.event.VisitBlackEvent;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.network.model.BaseResp;
import com.meiqia.client.network.model.BlacklistResp;
import com.meiqia.client.network.model.CustomAttrsOrderResp;
import com.meiqia.client.network.model.CustomAttrsResp;
import com.meiqia.client.network.model.RatingMsgResp;
import com.meiqia.client.network.model.RatingResp;
import com.meiqia.client.presenter.ConversationPresenter;
import com.meiqia.client.presenter.impl.ConversationPresenterImpl;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.BaseRecyclerAdapter;
import com.meiqia.client.ui.adapter.ConversationAdapter;
import com.meiqia.client.ui.adapter.RecyclerViewHolder;
import com.meiqia.client.ui.eventbus.SocketOpenEvent;
import com.meiqia.client.ui.widget.BadgeImageButton;
import com.meiqia.client.ui.widget.ClientInfoPopManager;
import com.meiqia.client.ui.widget.CustomKeyboardLayout;
import com.meiqia.client.ui.widget.TagGroup;
import com.meiqia.client.utils.ClientInfoUtils;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.DBUtil;
import com.meiqia.client.utils.JsonUtils;
import com.meiqia.client.utils.LogUtils;
import com.meiqia.client.utils.MQSoundPoolManager;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.SimpleSubscriber;
import com.meiqia.client.utils.SimpleTextWatcher;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.meiqiasdk.activity.MQPhotoPickerActivity;
import com.meiqia.meiqiasdk.callback.SimpleCallback;
import com.meiqia.meiqiasdk.util.MQAudioPlayerManager;
import com.meiqia.meiqiasdk.util.MQAudioRecorderManager;
import com.meiqia.meiqiasdk.util.MQEmotionUtil;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.ActivityEvent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 对话界面
 */
public class ConversationActivity extends AbsConversionActivity implements View.OnClickListener,
        CustomKeyboardLayout.Callback, View.OnTouchListener, ConversationAdapter.OnReSendListener, ConversationPresenter.View {
    /**
     * mInputState holds one of these two values; handleSendText sends typed text only in
     * INPUT_STATE_TEXT, and in INPUT_STATE_VOICE a tap on send just switches back to text mode.
     */
    private static final int INPUT_STATE_TEXT = 0;
    private static final int INPUT_STATE_VOICE = 1;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; the
     * summary tag request code comes from ConversationSummaryAddTagActivity, so all of these must
     * stay distinct from it.
     */
    private static final int REQUEST_CODE_CAMERA = 0;
    private static final int REQUEST_CODE_PHOTO = 1;
    private static final int REQUEST_QUICK_REPLY = 16;

    /**
     * Stored in mReplyType; sendMCMessage sends to the visitor only for REPLY_TYPE_REPLY, and the
     * upload callbacks mark media as internal when REPLY_TYPE_INTERNAL is selected at the moment
     * the upload finishes.
     */
    private static final int REPLY_TYPE_REPLY = 1;   // 回复访客
    private static final int REPLY_TYPE_INTERNAL = 2;  // 给同事留言

    private SuperRecyclerView mSuperRecyclerView;
    /**
     * The conversation on screen; it can be null from onCreate until the presenter delivers it,
     * and most request and event methods dereference it without a check.
     */
    private Conversation mConversation;
    private EditText mInputEdt;
    private BadgeImageButton mSendTextBtn;
    /**
     * Handed to the ConversationAdapter when the adapter is created, so positions computed from
     * its size are used as adapter insert positions; it is created in init and is null while no
     * conversation is known.
     */
    private List<MMessage> mMessageList;
    private SharedPref mSharePref;
    /**
     * Target file for the camera capture; it is written to the saved state and restored in
     * onCreate so the camera result can still be found if the activity was recreated while the
     * camera app was in front.
     */
    private String cameraPicPath;
    private MAgent mLoginAgent;
    private int mInputState;
    private ConversationAdapter mConversationMessageAdapter;
    private MQSoundPoolManager mSoundPoolManager;
    private ConversationManager mConversationManager;
    private View mInputBox;
    private View mHistoryBottomView;
    /**
     * Set after any successful send; onStop then asks the manager to move this conversation to the
     * top of the active list.
     */
    private boolean mHasSendMessage;
    /**
     * conv_ids array from the most recent streams response; the paging callbacks use it to move
     * the cursors and to detect that no more pages exist.
     */
    private int[] mConvIds;
    private boolean isBottomLoadingMore;
    /**
     * True when the activity was recreated from saved state; onCreateOptionsMenu then returns
     * false without building the title, and onDestroy skips storing the input draft.
     */
    private boolean isSavedInstanceState;
    private MaterialDialog mAgentChooseDialog;
    private DBUtil mDbUtil;
    private TextView mHistorySummary;
    /**
     * Last visible adapter position, updated on every scroll in history mode and compared with the
     * item count to detect the end of the list.
     */
    private int mLastVisibleItem;
    /**
     * Guards against starting a second earlier-page request while one is running; cleared on every
     * completion path of requestEarlierMessageList.
     */
    private boolean isLoadingEarlierList;
    /**
     * Set once a server page comes back with no conversation ids, which stops further load-more
     * attempts for this screen.
     */
    private boolean isNoMoreEarlierConversation;
    private ConversationPresenter mPresenter;
    /**
     * Paging cursors: conversation ids bounding what has been loaded. They start at the intent's
     * id and are reset to the conversation's id whenever the first page loads.
     */
    private int mEarlierId;
    private int mLaterId;
    private View mTitleRl;
    private TextView mTitleTv;
    /**
     * Static so other screens can check it; set in onStart and cleared in onDestroy, and the file
     * download toasts are shown only while it is true.
     */
    public static boolean isShow = false;
    /**
     * Static request to refresh; onResume and a socket reopen call requestUpdateMessage while it
     * is true, and a parsed update response clears it.
     */
    public static boolean mReloadMessageList;
    private View mVoiceBtn;
    private View mEmotionBtn;
    private View mCreateSummary;
    /**
     * Selects read-only mode: the input area is hidden, the toolbar more button is removed, and
     * scrolling to the end loads more history. A ConversationEndEvent turns it on for a live
     * conversation.
     */
    private boolean isHistoryConversation;
    private boolean isColleagues;
    /**
     * Becomes true only in firstLoadMessageList; sending text, opening the camera and opening the
     * photo picker show an unfinished-load toast until then.
     */
    private boolean isLoadFinish;
    private ClientInfoPopManager mClientInfoPopManager;
    private CustomKeyboardLayout mCustomKeyboardLayout;
    private FinishConversationActivityReceiver mFinishConversationActivityReceiver;
    private View mEmojiSelectIndicator;
    private View mPhotoSelectIndicator;
    private View mVoiceSelectIndicator;
    private ImageView mEmojiSelectImg;
    private ImageView mPhotoSelectImg;
    private ImageView mVoiceSelectImg;
    private TextView mTabReplyTxt;
    private View mTabReplyIndicator;
    private TextView mTabInternalTxt;
    private View mTabInternalIndicator;
    private int mReplyType;
    private EnterpriseFeatureConfig enterpriseFeatureConfig;
    private View mToolbarMoreBtn;
    /**
     * Updated from the server blacklist query and from add or remove actions; chooses between the
     * blacklist and normal bottom sheets and blocks the history summary tap.
     */
    private boolean mIsInBlackList = false;
    /**
     * Id from the intent extras; the finish receiver compares broadcasts against it, and summaries
     * are created for this id.
     */
    private int mConversationId;
    /**
     * Tag ids selected for the summary being written; replaced by the list returned from the tag
     * picker and converted to an int array on submit.
     */
    private ArrayList<Integer> summaryTagList = new ArrayList<>();
    /**
     * Ids of conversations with existing summaries for this visitor, filled by
     * requestSummaryConvIds; while empty, the history summary menu entry and label stay hidden.
     */
    private int[] summaryConvIds = new int[0];
    /**
     * Tag view inside the summary dialog; null until closeAndSummary first builds the dialog, so
     * updateSummaryDialog checks it.
     */
    private TagGroup tagGroup;
    /**
     * Visual state of the send button; the two animation methods run only when this flag changes,
     * so repeated text changes do not restart the animation.
     */
    private boolean isSendAbleStatus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Feature flags and singletons are fetched first because the lookups and init below rely
        // on them.
        enterpriseFeatureConfig = MQApplication.getInstance().getEnterpriseFeatureConfig();
        mConversationManager = ConversationManager.getInstance();
        mSoundPoolManager = MQSoundPoolManager.getInstance(this);
        // A non-null bundle means recreation; only the camera path is restored from it, and the
        // conversation is resolved again from the intent.
        isSavedInstanceState = savedInstanceState != null;
        if (isSavedInstanceState) cameraPicPath = savedInstanceState.getString("camera_pic_path");

        // Extras are read without a null check, so this activity must be started with an intent
        // carrying track_id, id and the two boolean flags.
        Bundle bundle = getIntent().getExtras();
        String trackId = bundle.getString("track_id");
        isHistoryConversation = bundle.getBoolean("isHistoryConversation");
        isColleagues = bundle.getBoolean("isColleagues");
        mConversationId = bundle.getInt("id");
        // Both cursors start at the requested id; requestMCMessageList resets them to the resolved
        // conversation's id once the first page is loaded.
        mEarlierId = mConversationId;
        mLaterId = mConversationId;

        // Lookup order: active by track id, or history by id for history screens; then the
        // colleague list by track id; then the conversation last saved to the database, kept only
        // if its id matches.
        if (!isHistoryConversation) {
            mConversation = mConversationManager.getActiveConversationByTrackId(trackId);
        } else {
            mConversation = mConversationManager.getHistoryConversationByConversationId(mConversationId);
        }
        if (mConversation == null) {
            mConversation = mConversationManager.getColleagueConversationByTrackId(trackId);
        }
        if (mConversation == null) {
            mConversation = DBUtil.getInstance().getConversation();
            // The database copy is only the last opened conversation, so a different id is
            // rejected rather than showing the wrong chat; if still null, processLogic asks the
            // presenter.
            if (mConversation != null && mConversation.getId() != mConversationId) mConversation = null;
        }

        // The logged-in agent is attached to every outgoing message and compared against the
        // redirect target.
        mLoginAgent = new MAgentRepositoryImpl().getLoginMAgent();
        //关闭其他聊天窗口
        Intent intent = new Intent(FinishConversationActivityReceiver.ACTION_FINISH);
        // Asks any other open instance showing this same conversation id to finish; the receiver
        // registered next does the comparison and finishes on a match.
        intent.putExtra(FinishConversationActivityReceiver.KEY_CONV_ID, mConversationId);
        sendBroadcast(intent);
        mFinishConversationActivityReceiver = new FinishConversationActivityReceiver();
        IntentFilter intentFilter = new IntentFilter(FinishConversationActivityReceiver.ACTION_FINISH);
        registerReceiver(mFinishConversationActivityReceiver, intentFilter);

        // init is a no-op while the conversation is unknown; showConversation calls it again once
        // the presenter returns one.
        init();
        super.onCreate(savedInstanceState);
        // Summary ids are only requested here, when the conversation was found locally; a request
        // failure finishes the activity.
        if (mConversation != null) requestSummaryConvIds(mConversation.getTrack_id());
    }

    @Override
    public void onStart() {
        super.onStart();
        isShow = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen resets the unread count, closes any open keyboard panel and
        // refreshes messages when a reload was requested while away.
        if (mConversation != null) {
            mCustomKeyboardLayout.closeAllKeyboard();
            mConversation.setUnreadCnt(0);
            if (mReloadMessageList) {
                requestUpdateMessage();
            }
            if (mClientInfoPopManager != null) {
                // Clears the popup's tag-page flag after coming back from the add-tag screen.
                mClientInfoPopManager.isJumpToAddTag = false;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mConversation != null) {
            mConversation.setUnreadCnt(0);
        }
        // Only a conversation that received a message from this agent is moved to the top of the
        // active list.
        if (mHasSendMessage) {
            ConversationManager.getInstance().topActiveConversation(mConversation);
        }
        mCustomKeyboardLayout.closeAllKeyboard();
        hideAllSelectIndicator();
        // Replaces the list preview with a placeholder when the last shown message is a photo,
        // audio or file, since raw content for these is a key or path.
        fixLastMsgContent();

        if (mConversationMessageAdapter != null) {
            // Stops voice playback and releases the shared player so audio does not continue after
            // the screen is hidden.
            mConversationMessageAdapter.stopPlayVoice();
            MQAudioPlayerManager.release();
        }
        LogUtils.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy()");

        if (mConversation != null) {
            mConversation.setUnreadCnt(0);
        }
        isShow = false;
        mSoundPoolManager.release();
        // The unsent input is stored per track id and restored by updateView next time; it is
        // skipped after a recreation and when no conversation is known.
        if (!isSavedInstanceState && mConversation != null) {
            mSharePref.setCustomerInputCache(mConversation.getTrack_id(), mInputEdt.getText().toString());
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is only printed.
            unregisterReceiver(mFinishConversationActivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        String trackId = bundle.getString("track_id");
        isHistoryConversation = bundle.getBoolean("isHistoryConversation");
        isColleagues = bundle.getBoolean("isColleagues");
        mConversationId = bundle.getInt("id");
        mEarlierId = mConversationId;
        mLaterId = mConversationId;

        if (!isHistoryConversation) {
            mConversation = mConversationManager.getActiveConversationByTrackId(trackId);
        } else {
            mConversation = mConversationManager.getHistoryConversationByConversationId(mConversationId);
        }
        if (mConversation == null) {
            mConversation = DBUtil.getInstance().getConversation();
            if (mConversation != null && mConversation.getId() != mConversationId) mConversation = null;
        }
        // The shared list is cleared and the adapter notified before the new conversation's
        // messages are requested, so old messages are not mixed in.
        if (mMessageList != null) mMessageList.clear();
        if (mConversationMessageAdapter != null) mConversationMessageAdapter.notifyDataSetChanged();
        requestMCMessageList();
        getBlacklistFromServer();
        if (mConversation == null) {
            mPresenter.getConversationById(String.valueOf(mConversationId));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera path and the conversation identifiers are saved so a recreated instance can
        // resume the capture and find the same conversation.
        outState.putString("camera_pic_path", cameraPicPath);
        if (mConversation != null) {
            outState.putString("track_id", mConversation.getTrack_id());
            outState.putInt("id", mConversation.getId());
            outState.putBoolean("isHistoryConversation", isHistoryConversation);
        }
    }

    /**
     * Reacts to each input change: non-empty text switches the send button to its active look;
     * text that is exactly "@" opens the online agent chooser for an internal mention; empty text
     * restores the grey look.
     */
    private TextWatcher watcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, s.toString());
            try {
                if (!TextUtils.isEmpty(s)) {
                    inputting();
                    startSentTextFocusedAnimation();
                    if (TextUtils.equals(s, "@")) {
                        // Only the whole text equal to "@" triggers the chooser, so typing "@"
                        // after other text does not.
                        requestOnlineAgent("inner@");
                    }
                } else {
                    startSendTextUnFocusedAnimation();
                }
                // While in text mode this re-runs changeToTextModel, keeping the input and emotion
                // button visible and closing the voice panel.
                if (mInputState == INPUT_STATE_TEXT) {
                    changeToTextModel();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the helpers that need a conversation. It also records the conversation as the last
     * one opened, which the database fallback in onCreate and onNewIntent reads back. Nothing is
     * created while the conversation is null.
     */
    private void init() {
        if (mConversation != null) {
            DBUtil.getInstance().saveConversation(mConversation); // 保存最后一次打开的 conversation
            mConversation.setUnreadCnt(0);
            mSharePref = SharedPref.getInstance();
            mDbUtil = DBUtil.getInstance();
            mMessageList = new ArrayList<>();
            mClientInfoPopManager = new ClientInfoPopManager(this, mConversation, isHistoryConversation, false);
        }
    }

    /**
     * Applies conversation-dependent UI: editable or read-only bottom area, the voice button for
     * the two client kinds checked here, the input draft, and the keyboard and list layout.
     */
    private void updateView() {
        if (isHistoryConversation) {
            updateEditState(false);
        } else {
            updateEditState(true);
        }
        // The voice button stays as laid out unless one of these client checks passes, in which
        // case it is made visible.
        if (ClientInfoUtils.isSDKClient(mConversation.getVisit_info()) || ClientInfoUtils.isWeiXinClient(mConversation)) {
            mVoiceBtn.setVisibility(View.VISIBLE);
        }

        // 输入缓存
        mInputEdt.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the draft is applied after the input is attached; emotion codes in the
                // stored text are turned back into images at size 20, and the cursor is moved to
                // the end.
                String inputCache = mSharePref.getCustomerInputCache(mConversation.getTrack_id());
                mInputEdt.setText(MQEmotionUtil.getEmotionText(ConversationActivity.this, inputCache, 20));
                mInputEdt.setSelection(mInputEdt.getText().toString().length());
            }
        });
        mInputEdt.setOnTouchListener(this);

        // Binds the custom keyboard to this input and to this activity as its callback, which
        // delivers recorder, photo and scroll events.
        mCustomKeyboardLayout.init(this, mInputEdt, this);
        mSuperRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Only view lookups happen here; the reply tab is selected by default, so outgoing
        // messages go to the visitor until the internal tab is chosen.
        setContentView(R.layout.activity_conversation);
        mInputBox = getViewById(R.id.input_box);
        mInputEdt = (EditText) getViewById(R.id.input_et);
        mSendTextBtn = (BadgeImageButton) getViewById(R.id.btn_send_text);
        mEmotionBtn = getViewById(R.id.btn_conversation_emotion);
        mVoiceBtn = getViewById(R.id.btn_conversation_voice);
        mCustomKeyboardLayout = (CustomKeyboardLayout) getViewById(R.id.editToolbar);
        mSuperRecyclerView = (SuperRecyclerView) getViewById(R.id.list);
        mHistorySummary = (TextView) getViewById(R.id.view_finish_view);
        mHistoryBottomView = findViewById(R.id.history_view);
        mCreateSummary = findViewById(R.id.view_create_summary);

        mEmojiSelectIndicator = getViewById(R.id.btn_conversation_emotion_indicator);
        mEmojiSelectImg = (ImageView) getViewById(R.id.btn_conversation_emotion_img);
        mPhotoSelectIndicator = getViewById(R.id.btn_conversation_photo_indicator);
        mPhotoSelectImg = (ImageView) getViewById(R.id.btn_conversation_photo_img);
        mVoiceSelectIndicator = getViewById(R.id.btn_conversation_voice_indicator);
        mVoiceSelectImg = (ImageView) getViewById(R.id.btn_conversation_voice_img);

        mTabReplyTxt = (TextView) getViewById(R.id.reply_txt);
        mTabReplyIndicator = getViewById(R.id.reply_indicator);
        mTabInternalTxt = (TextView) getViewById(R.id.internal_txt);
        mTabInternalIndicator = getViewById(R.id.internal_indicator);
        selectReplyTab();
    }

    @Override
    protected void initPermissionView() {
        super.initPermissionView();
    }

    @Override
    protected void onPermissionChanged() {
        super.onPermissionChanged();
        // Permission changes can alter which attributes the popup may show or edit, so both are
        // refreshed.
        mClientInfoPopManager.updateAttrs();
        mClientInfoPopManager.updatePermission();
    }

    @Override
    protected void setListener() {

        mSuperRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the message list closes panels, indicators and the client popup;
                // returning false lets the list still scroll and handle clicks.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCustomKeyboardLayout.closeAllKeyboard();
                    hideAllSelectIndicator();
                    mClientInfoPopManager.dismissClientInfo();
                }
                return false;
            }
        });

        mSuperRecyclerView.setmLoadFailedOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The load-failed view retries the first page and shows progress until it answers.
                requestMCMessageList();
                mSuperRecyclerView.showProgress();
            }
        });

        mInputEdt.addTextChangedListener(watcher);

        mSendTextBtn.setOnClickListener(this);
        mVoiceBtn.setOnClickListener(this);
        mEmotionBtn.setOnClickListener(this);
        getViewById(R.id.btn_conversation_replies).setOnClickListener(this);
        getViewById(R.id.btn_conversation_photo).setOnClickListener(this);
        getViewById(R.id.btn_conversation_voice).setOnClickListener(this);
        getViewById(R.id.btn_conversation_camera).setOnClickListener(this);
        getViewById(R.id.btn_conversation_rating).setOnClickListener(this);
        getViewById(R.id.reply_layout).setOnClickListener(this);
        getViewById(R.id.internal_layout).setOnClickListener(this);
        mHistorySummary.setOnClickListener(this);
        mCreateSummary.setOnClickListener(this);

        // Only history conversations get bottom load-more; live conversations page through
        // pull-to-refresh set up in firstLoadMessageList.
        if (isHistoryConversation) {
            mSuperRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // 滑动到底部时加载更多聊天记录
                    if (newState == RecyclerView.SCROLL_STATE_IDLE
                            && mLastVisibleItem + 1 == mConversationMessageAdapter.getItemCount()
                            && !isLoadingEarlierList && !isNoMoreEarlierConversation) {
                        // Fires when scrolling stops with the last item visible and no request or
                        // end reached; for example with 20 items and last visible position 19, 19
                        // + 1 equals 20 and the next page is requested.
                        requestEarlierMessageList();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Records the last visible position on every scroll so the idle check above
                    // can compare it with the item count.
                    mLastVisibleItem = ((LinearLayoutManager) mSuperRecyclerView.getRecyclerView().getLayoutManager()).findLastVisibleItemPosition();
                }
            });
        }
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        if (mConversation != null) {
            updateView();
        }
        // Called even while the conversation is unknown; both requests return at once in that case
        // and run again from showConversation.
        requestMCMessageList();
        getBlacklistFromServer();
        // The presenter is created after the requests above; it is needed only when the
        // conversation was not found locally.
        mPresenter = new ConversationPresenterImpl(mMeiqiaApi, this, this);
        if (mConversation == null) {
            mPresenter.getConversationById(String.valueOf(mConversationId));
        }
    }

    @Override
    public void refreshTheme() {
        super.refreshTheme();
        if (mConversation != null) {
            mClientInfoPopManager.refreshTheme();
        }
    }


    /**
     * The recorder hands over the duration and file path; the message is inserted as sending and
     * its upload starts.
     */
    @Override
    public void onAudioRecorderFinish(int time, String audioFilePath) {
        MVoiceMessage voiceMessage = new MVoiceMessage();
        voiceMessage.setDuration(time);
        voiceMessage.setLocalPath(audioFilePath);
        sendVoiceMessage(voiceMessage);
    }

    @Override
    public void onAudioRecorderTooShort() {
        ToastUtil.show(R.string.record_record_time_is_short);
    }

    @Override
    public void scrollContentToBottom() {
        // Scrolling is skipped while there is no adapter or no item; the scroll is posted so it
        // runs after the pending insert has been laid out.
        if (mSuperRecyclerView.getRecyclerView().getAdapter() != null && mSuperRecyclerView.getRecyclerView().getAdapter().getItemCount() > 0) {
            mSuperRecyclerView.getRecyclerView().post(new Runnable() {
                @Override
                public void run() {
                    mSuperRecyclerView.getRecyclerView().scrollToPosition(mSuperRecyclerView.getRecyclerView().getAdapter().getItemCount() - 1);
                }
            });
        }
    }

    @Override
    public void onAudioRecorderNoPermission() {
        ToastUtil.show(R.string.mq_recorder_no_permission);
    }


    @Override
    public void chooseFromPhotoPicker() {
        // The picker is blocked until the first page has loaded, because sendImageMessage needs
        // the adapter created by that load.
        if (!isLoadFinish) {
            ToastUtil.show(R.string.unfinish_load);
        } else {
            startActivityForResult(MQPhotoPickerActivity.newIntent(this, null, 6, null,
                    getString(R.string.mq_send)), REQUEST_CODE_PHOTO);
        }
    }

    @Override
    public void onSelectedPhotosChanged(ArrayList<String> selectedPhotos) {
        // Mirrors the keyboard's photo selection on the send button: a count badge and active look
        // while photos are picked, and the grey look again only if the text input is empty too.
        if (selectedPhotos == null || selectedPhotos.size() == 0) {
            mSendTextBtn.hiddenBadge();
            if (TextUtils.isEmpty(mInputEdt.getText())) {
                startSendTextUnFocusedAnimation();
            }
        } else {
            mSendTextBtn.showTextBadge(String.valueOf(selectedPhotos.size()));
            startSentTextFocusedAnimation();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_create_summary:
                closeAndSummary();
                break;
            case R.id.view_finish_view:
                // The history summary label acts only when the visitor is not blacklisted, the
                // summary feature is on, and summaries exist.
                if (!mIsInBlackList && enterpriseFeatureConfig.isConversationSummaryFeatureEnable()
                        && summaryConvIds.length != 0)
                    historySummary();
                break;
            case R.id.btn_send_text:
                handleSendText();
                break;
            case R.id.btn_conversation_emotion:
                // The indicator is set from the panel state before toggling, so a visible panel
                // gets its indicator hidden and a hidden one gets it shown; the other two
                // indicators are always cleared.
                if (mCustomKeyboardLayout.isEmotionKeyboardVisible()) {
                    hideEmojiSelectIndicator();
                } else {
                    showEmojiSelectIndicator();
                }
                hideVoiceSelectIndicator();
                hidePhotoSelectIndicator();
                mCustomKeyboardLayout.toggleEmotionOriginKeyboard();
                break;

            case R.id.btn_conversation_photo:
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
                choosePhotoFromCamera();
                hideAllSelectIndicator();
                break;

            case R.id.btn_conversation_voice:
                if (mCustomKeyboardLayout.isVoiceKeyboardVisible()) {
                    hideVoiceSelectIndicator();
                } else {
                    showVoiceSelectIndicator();
                }
                hideEmojiSelectIndicator();
                hidePhotoSelectIndicator();
                mCustomKeyboardLayout.toggleVoiceOriginKeyboard();
                break;

            case R.id.btn_conversation_replies:
                Intent intent = new Intent(this, QuickRepliesActivity.class);
                // Quick replies return through REQUEST_QUICK_REPLY; plain text is appended to the
                // input, rich content is sent at once.
                startActivityForResult(intent, REQUEST_QUICK_REPLY);
                hideAllSelectIndicator();
                break;

            case R.id.btn_conversation_rating:
                handleRequestRating();
                hideAllSelectIndicator();
                break;
            case R.id.reply_layout:
                selectReplyTab();
                break;
            case R.id.internal_layout:
                selectInternalTab();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the reply type to visitor replies and shows the reply tab as selected; the internal tab
     * text and indicator are dimmed.
     */
    private void selectReplyTab() {
        mReplyType = REPLY_TYPE_REPLY;
        mTabReplyTxt.setTextColor(getResources().getColor(R.color.leave_tab_sdk_selected));
        mTabReplyIndicator.setVisibility(View.VISIBLE);
        mTabInternalTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabInternalIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the reply type to internal notes, so text and quick replies go to colleagues and
     * uploads finishing while this tab is selected are marked internal.
     */
    private void selectInternalTab() {
        mReplyType = REPLY_TYPE_INTERNAL;
        mTabReplyTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabReplyIndicator.setVisibility(View.INVISIBLE);
        mTabInternalTxt.setTextColor(getResources().getColor(R.color.leave_tab_internal_selected));
        mTabInternalIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            // Without mounted external storage the captured file cannot be read, so the result is
            // ignored.
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                return;
            }
            File imgFile = new File(cameraPicPath);
            // The camera app may return OK without writing the file, so the image is sent only if
            // it exists at the stored path.
            if (imgFile.exists()) {
                sendImageMessage(cameraPicPath);
            }
        }

        if (requestCode == REQUEST_CODE_PHOTO && resultCode == RESULT_OK) {
            ArrayList<String> selectedPhotos = MQPhotoPickerActivity.getSelectedImages(data);
            // Every picked image becomes its own message and upload, in the order returned by the
            // picker.
            for (String path : selectedPhotos) {
                sendImageMessage(path);
            }
        }

        if (requestCode == REQUEST_QUICK_REPLY && resultCode == RESULT_OK) {
            if (data != null) {
                boolean isRichContent = data.getBooleanExtra("rich_content", false);
                String content = data.getStringExtra("reply_content");
                if (!isRichContent) {
                    mInputEdt.append(content);
                } else {
                    // Rich replies skip the input box: the message is built as sending, given the
                    // internal type if that tab is active, shown at the end of the list and sent
                    // with the content repeated in its extra.
                    MRichReplyMessage richMessage = new MRichReplyMessage();
                    richMessage.setContent(content);
                    richMessage.setContent_type("rich_text");
                    richMessage.setStatus("sending");
                    richMessage.setAdapterType(18);
                    if (REPLY_TYPE_INTERNAL == mReplyType) {
                        richMessage.setType("internal");
                    }

                    ApiParams extra = new ApiParams();
                    extra.put("content", content);
                    richMessage.setExtra(extra);

                    mConversationMessageAdapter.insert(richMessage, mMessageList.size());
                    scrollContentToBottom();
                    sendMCMessage(richMessage);
                }
            }
        }

        if (requestCode == ConversationSummaryAddTagActivity.REQUEST_SUMMARY_TAG_ADD && resultCode == RESULT_OK) {
            // The tag picker returns the full selected id list, which replaces the summary tag
            // list and redraws the dialog tags.
            ArrayList<Integer> tagList = data.getIntegerArrayListExtra("tag_list");
            updateSummaryDialog(tagList);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // For mailto and tel intents, the launch is dropped when no installed activity can handle
        // it, avoiding the exception startActivity would throw.
        if (intent.toString().contains("mailto") || intent.toString().contains("tel")) {
            PackageManager manager = getPackageManager();
            List<ResolveInfo> info = manager.queryIntentActivities(intent, 0);
            if (info == null || info.size() == 0) {
                return;
            }
        }
        super.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversation_title, menu);
        // After a recreation the menu is inflated but false is returned, so it is not shown and
        // the title and more button views stay null.
        if (isSavedInstanceState) {
            return false;
        }

        MenuItem menuItem = menu.findItem(R.id.title);
        View actionView = menuItem.getActionView();
        mTitleRl = actionView.findViewById(R.id.title_rl);

        mTitleTv = ((TextView) actionView.findViewById(R.id.title_tv));
        mTitleTv.setVisibility(View.VISIBLE);
        mTitleRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title opens the visitor information popup anchored to the toolbar.
                mClientInfoPopManager.showClientInfo(mToolbar);
            }
        });
        if (mConversation != null) {
            mTitleTv.setText(CommonUtils.generateVisitInfoName(mConversation.getId(), mConversation.getVisit_info()));
        }
        mToolbarMoreBtn = actionView.findViewById(R.id.more);
        // History conversations get no actions menu.
        if (isHistoryConversation) {
            mToolbarMoreBtn.setVisibility(View.GONE);
        }
        // The sheet matching the current blacklist state is wired up; the server check can switch
        // it later through showBlackBootSheet.
        if (mIsInBlackList) {
            showBlackBootSheet();
        } else {
            showNormalBootSheet();
        }
        return true;
    }

    /**
     * Updates the bottom area for a non-blacklisted visitor, then wires the more button. Own
     * conversations always offer close and redirect. A colleague's conversation shows the button
     * only if the agent may blacklist, close or redirect it, and offers just the permitted items.
     */
    private void showNormalBootSheet() {
        updateBlackState(false);
        if (mToolbarMoreBtn == null) return;
        // The blacklist permission is read once when the sheet is wired; the close and redirect
        // permissions are re-checked on every tap.
        final boolean isBlackPermission = MQApplication.getInstance().checkPermissionExists("add_del_client_blacklist");
        if (isColleagues) {
            if (!isBlackPermission && !hasEndOtherConvPermission() && !hasRedirectRight()) {
                mToolbarMoreBtn.setVisibility(View.GONE);
            } else {
                try {
                    mToolbarMoreBtn.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mToolbarMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BottomSheet.Builder builder = new BottomSheet.Builder(ConversationActivity.this, R.style.BottomSheet_StyleDialog);
                        if (isBlackPermission) {
                            builder.sheet(R.id.black_list, R.drawable.ic_label, R.string.black_list);
                        }

                        if (hasEndOtherConvPermission()) {
                            builder.sheet(R.id.close, R.drawable.ic_close_conv, R.string.close_conversation);
                        }

                        // Close-and-summarise is offered only when the conversation has no summary
                        // yet, summaries are enabled, and the agent may close it.
                        if (hasEndOtherConvPermission() && !mConversation.getHas_summary()
                                && enterpriseFeatureConfig.isConversationSummaryFeatureEnable()) {
                            builder.sheet(R.id.end_and_summary, R.drawable.ic_edit_summary, R.string.close_and_summary);
                        }

                        if (hasRedirectRight()) {
                            builder.sheet(R.id.redirect, R.drawable.ic_redirect, R.string.redirect_to_other_agent);
                        }

                        // History summaries are offered only when the feature is on and at least
                        // one summarised conversation id was returned.
                        if (enterpriseFeatureConfig.isConversationSummaryFeatureEnable() &&
                                summaryConvIds.length != 0) {
                            builder.sheet(R.id.history_summary, R.drawable.ic_event_note_24dp, R.string.history_summary);
                        }

                        builder.listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.end_and_summary:
                                        closeAndSummary();
                                        break;
                                    case R.id.history_summary:
                                        historySummary();
                                        break;
                                    case R.id.black_list:
                                        handleAddToBlacklist();
                                        break;
                                    case R.id.close:  // 关闭会话
                                        closeConversation();
                                        break;
                                    case R.id.redirect: // 转接
                                        requestOnlineAgent("redirect");
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                });
            }
        } else {
            mToolbarMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BottomSheet.Builder builder = new BottomSheet.Builder(ConversationActivity.this, R.style.BottomSheet_StyleDialog);
                    if (isBlackPermission) {
                        builder.sheet(R.id.black_list, R.drawable.ic_label, R.string.black_list);
                    }
                    builder.sheet(R.id.close, R.drawable.ic_close_conv, R.string.close_conversation);

                    // For the agent's own conversation, close and redirect need no permission
                    // check; the summary item still needs no summary yet and the feature on.
                    if (!mConversation.getHas_summary() && enterpriseFeatureConfig.isConversationSummaryFeatureEnable()) {
                        builder.sheet(R.id.end_and_summary, R.drawable.ic_edit_summary, R.string.close_and_summary);
                    }

                    builder.sheet(R.id.redirect, R.drawable.ic_redirect, R.string.redirect_to_other_agent);

                    if (enterpriseFeatureConfig.isConversationSummaryFeatureEnable() &&
                            summaryConvIds.length != 0) {
                        builder.sheet(R.id.history_summary, R.drawable.ic_event_note_24dp, R.string.history_summary);
                    }

                    builder.listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.end_and_summary:
                                    closeAndSummary();
                                    break;
                                case R.id.history_summary:
                                    historySummary();
                                    break;
                                case R.id.black_list:
                                    handleAddToBlacklist();
                                    break;
                                case R.id.close:  // 关闭会话
                                    closeConversation();
                                    break;
                                case R.id.redirect: // 转接
                                    requestOnlineAgent("redirect");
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
     * Fetches the ids of summarised conversations for this visitor and stores them; an empty or
     * missing array leaves the previous value. The bottom label is then refreshed, and a failure
     * shows an error and finishes the activity.
     */
    private void requestSummaryConvIds(String trackId) {
        mMeiqiaApi.getSummaryConvIds(trackId)
                .compose(ConversationActivity.this.<JSONObject>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject res) {
                        JSONArray convIdArray = res.optJSONArray("conv_ids");
                        if (convIdArray != null && convIdArray.length() != 0) {
                            summaryConvIds = new int[convIdArray.length()];
                            for (int i = 0; i < convIdArray.length(); i++) {
                                summaryConvIds[i] = convIdArray.optInt(i);
                            }
                        }
                        // Re-applied after the ids arrive because the history summary label
                        // depends on whether the array is empty.
                        updateBlackState(mIsInBlackList);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastUtil.show("请求错误 " + throwable.getMessage());
                        finish();
                        Logger.e(throwable.getMessage() + " " + throwable.getClass().getSimpleName());
                    }
                });
    }

    /**
     * Stores the new selection and redraws the dialog's tags if the dialog has been built; the tag
     * list comes from the shared tag manager and 12 is passed through unchanged.
     */
    private void updateSummaryDialog(ArrayList<Integer> list) {
        summaryTagList = list;
        if (tagGroup != null) {
            tagGroup.setTags(TagManager.getInstance(this).getTagList(), list, 12);
        }
    }

    /**
     * Shows the summary dialog: text up to 200 characters with a live counter, and tags picked in
     * a separate activity. Submitting needs text or at least one tag. Cancelling closes a live
     * conversation or leaves a history one, and a successful submit closes the live conversation.
     */
    private void closeAndSummary() {
        View createSummaryView = LayoutInflater.from(this).inflate(R.layout.dialog_create_summary, null);
        final TextView currentNumTv = (TextView) createSummaryView.findViewById(R.id.current_tv);
        final EditText editText = (EditText) createSummaryView.findViewById(R.id.edit);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int currentNumLength = s.length();
                // The counter shows the current length, for example 37 after typing 37 characters,
                // up to the filter's 200.
                currentNumTv.setText("" + currentNumLength);
            }
        });
        View addTagBtn = createSummaryView.findViewById(R.id.add_tag_btn);
        addTagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ConversationActivity.this, ConversationSummaryAddTagActivity.class);
                // The current selection is passed so the picker opens with those tags checked; the
                // result arrives in onActivityResult.
                intent.putIntegerArrayListExtra("tag_list", summaryTagList);
                startActivityForResult(intent, ConversationSummaryAddTagActivity.REQUEST_SUMMARY_TAG_ADD);
            }
        });
        tagGroup = (TagGroup) createSummaryView.findViewById(R.id.tag_group);
        // The tag view starts with no tags selected each time the dialog is built.
        tagGroup.setTags(TagManager.getInstance(this).getTagList(), new ArrayList<Integer>(), 12);
        new MaterialDialog.Builder(this)
                .customView(createSummaryView, false)
                .positiveText("确定")
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!isHistoryConversation) {
                            closeConversation();
                        } else {
                            finish();
                        }
                    }
                })
                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        //提交小结
                        String content = editText.getText().toString();
                        // Both empty is rejected; either a note or a tag alone is enough.
                        if (summaryTagList.size() == 0 && TextUtils.isEmpty(content)) {
                            Toast.makeText(ConversationActivity.this, "标签和小结不允许同时为空", Toast.LENGTH_SHORT).show();
                        } else {
                            ApiParams apiParams = new ApiParams();
                            apiParams.put("content", content);
                            if (summaryTagList.size() != 0) {
                                // The tag ids are copied into an int array; for example [3, 8]
                                // becomes tag_ids [3, 8]. With no tags the key is omitted.
                                int[] tagArr = new int[summaryTagList.size()];
                                for (int i = 0; i < summaryTagList.size(); i++) {
                                    tagArr[i] = summaryTagList.get(i);
                                }
                                apiParams.put("tag_ids", tagArr);
                            }
                            mMeiqiaApi.createSummary(mConversationId, apiParams)
                                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                    .subscribeOn(Schedulers.io())
                                    .doOnSubscribe(new Action0() {
                                        @Override
                                        public void call() {
                                            showLoadingDialog(-1);
                                        }
                                    })
                                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<BaseResp>() {
                                        @Override
                                        public void call(BaseResp baseResp) {
                                            dismissLoadingDialog();
                                            if (baseResp.isSuccess()) {
                                                ToastUtil.show("小结成功");
                                                // The flag is set locally so the summary entries
                                                // disappear without reloading the conversation.
                                                mConversation.has_summary = true;
                                                // A history conversation keeps the screen open and
                                                // refreshes its bottom area, while a live one is
                                                // closed, which also leaves the screen on success.
                                                if (isHistoryConversation) {
                                                    updateEditState(false);
                                                    dialog.dismiss();
                                                } else {
                                                    closeConversation();
                                                }
                                            } else {
                                                ToastUtil.show("小结失败");
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            dismissLoadingDialog();
                                            ToastUtil.show("小结失败");
                                        }
                                    });
                        }
                    }
                })
                .negativeText("取消")
                .show();
    }

    /**
     * Opens the summary history for this visitor, passing the track id, conversation id and the
     * conversation's tags.
     */
    private void historySummary() {
        Intent intent = new Intent(ConversationActivity.this, ConversationSummaryHistory.class);
        intent.putExtra("track_id", mConversation.getTrack_id());
        intent.putExtra("conv_id", mConversation.getId());
        intent.putExtra("tag_list", mConversation.getTags());
        startActivity(intent);
    }

    /**
     * Redirect is allowed only when the agent holds the redirect-others permission and the
     * conversation's agent lies in the agent's permission range; it returns false while the
     * conversation is unknown.
     */
    private boolean hasRedirectRight() {
        boolean isRedirect = false;
        if (mConversation != null) {
            boolean hasRedirectConvsPermission = MQApplication.getInstance().checkPermissionExists("redirect_others_conv");
            boolean isAgentRedirect = MQApplication.getInstance().isAgentInPermissionRange(mConversation.getAgent_id());
            isRedirect = hasRedirectConvsPermission && isAgentRedirect;
        }
        return isRedirect;
    }

    /**
     * Same wiring as the normal sheet for a blacklisted visitor: the blacklist item becomes a
     * remove action and no summary items are offered.
     */
    private void showBlackBootSheet() {
        updateBlackState(true);
        if (mToolbarMoreBtn != null) {
            final boolean isBlackPermission = MQApplication.getInstance().checkPermissionExists("add_del_client_blacklist");
            if (isColleagues) {
                if (!isBlackPermission && !hasEndOtherConvPermission() && !hasRedirectRight()) {
                    mToolbarMoreBtn.setVisibility(View.GONE);
                } else {
                    mToolbarMoreBtn.setVisibility(View.VISIBLE);
                    mToolbarMoreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BottomSheet.Builder builder = new BottomSheet.Builder(ConversationActivity.this, R.style.BottomSheet_StyleDialog);
                            if (isBlackPermission) {
                                builder.sheet(R.id.black_list, R.drawable.ic_label, R.string.remove_black_list);
                            }

                            if (hasEndOtherConvPermission()) {
                                builder.sheet(R.id.close, R.drawable.ic_close_conv, R.string.close_conversation);
                            }
                            if(hasRedirectRight()){
                                builder.sheet(R.id.redirect, R.drawable.ic_redirect, R.string.redirect_to_other_agent);
                            }

                            builder.listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case R.id.black_list:
                                            handleDeleteFormBlacklist();
                                            break;
                                        case R.id.close:  // 关闭会话
                                            closeConversation();
                                            break;
                                        case R.id.redirect: // 转接
                                            requestOnlineAgent("redirect");
                                            break;
                                    }
                                }
                            });
                            builder.show();
                        }
                    });
                }
            } else {
                mToolbarMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BottomSheet.Builder builder = new BottomSheet.Builder(ConversationActivity.this, R.style.BottomSheet_StyleDialog);
                        if (isBlackPermission) {
                            builder.sheet(R.id.black_list, R.drawable.ic_label, R.string.remove_black_list);
                        }
                        builder.sheet(R.id.close, R.drawable.ic_close_conv, R.string.close_conversation);
                        builder.sheet(R.id.redirect, R.drawable.ic_redirect, R.string.redirect_to_other_agent);
                        builder.listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.black_list:
                                        handleDeleteFormBlacklist();
                                        break;
                                    case R.id.close:  // 关闭会话
                                        closeConversation();
                                        break;
                                    case R.id.redirect: // 转接
                                        requestOnlineAgent("redirect");
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                });
            }
        }
    }

    /**
     * Closing another agent's conversation needs both the end-others permission and the
     * conversation's agent in range; it returns false while the conversation is unknown.
     */
    private boolean hasEndOtherConvPermission() {
        boolean isClose = false;
        if (mConversation != null) {
            boolean hasCloseConvPermission = MQApplication.getInstance().checkPermissionExists("end_others_conv");
            boolean isAgentClosePermission = MQApplication.getInstance().isAgentInPermissionRange(mConversation.getAgent_id());
            isClose = hasCloseConvPermission && isAgentClosePermission;
        }
        return isClose;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching the input hides the panel indicators; returning false lets the EditText still
        // take focus and show the soft keyboard.
        hideAllSelectIndicator();
        return false;
    }

    @Override
    public void onResend(MMessage message) {
        // The adapter calls this for a failed message; it goes through the normal routing again
        // with the current reply tab.
        sendMCMessage(message);
    }

    @Override
    public void onFileMessageDownloadFailure(MFileMessage fileMessage, int errorCode, String msg) {
        // These download toasts are only shown while the screen is visible.
        if (isShow) {
            ToastUtil.show(R.string.mq_download_error);
        }
    }

    @Override
    public void onFileMessageExpired(MFileMessage fileMessage) {
        if (isShow) {
            ToastUtil.show(R.string.mq_expired_top_tip);
        }
    }

    private void choosePhotoFromCamera() {
        // The camera is blocked until the first load, because the result path inserts into the
        // adapter created there.
        if (!isLoadFinish) {
            ToastUtil.show(R.string.unfinish_load);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String storePath = CommonUtils.getPicStorePath(ConversationActivity.this);
            if (storePath != null) {
                File outDir = new File(storePath);
                outDir.mkdirs();
                // The file is named from the current time in milliseconds plus .jpg in the app's
                // picture folder, and the folder is created first if missing.
                String fileName = System.currentTimeMillis() + ".jpg";
                String filePath = storePath + "/" + fileName;
                Uri uri = Uri.fromFile(new File(filePath));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // Stored before launching so onActivityResult, possibly in a recreated instance,
                // knows where the photo was written.
                cameraPicPath = filePath;
                try {
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                } catch (Exception e) {
                    ToastUtil.show(R.string.not_support_device);
                }
            } else {
                ToastUtil.show(R.string.no_sdcard);
            }
        }
    }

    /**
     * Clears all three panel indicators and resets their icons to the normal state.
     */
    private void hideAllSelectIndicator() {
        hideEmojiSelectIndicator();
        hideVoiceSelectIndicator();
        hidePhotoSelectIndicator();
    }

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


    private void handleSendText() {
        if (!isLoadFinish) {
            ToastUtil.show(R.string.unfinish_load);
        } else {
            ArrayList<String> selectedPhotos = mCustomKeyboardLayout.getSelectedPhotos();
            // Selected photos take priority: each is sent as an image and the selection is
            // cleared, and typed text stays in the input for a later tap.
            if (selectedPhotos.size() > 0) {
                for (String path : selectedPhotos) {
                    sendImageMessage(path);
                }
                mCustomKeyboardLayout.clearSelectedPhotos();
            } else {
                String inputStr = mInputEdt.getText().toString();
                // Whitespace-only input is cleared and not sent.
                if (TextUtils.isEmpty(inputStr.trim())) {
                    mInputEdt.setText("");
                }
                if (!TextUtils.isEmpty(inputStr.trim()) && mInputState == INPUT_STATE_TEXT) {  // 发送文字消息
                    MMessage mcMessage = new MTextMessage();
                    mcMessage.setStatus("sending");
                    mcMessage.setContent(mInputEdt.getText().toString());
                    // The message is inserted before sending so it shows at once in the sending
                    // state; the internal type is set before sendMCMessage reads it.
                    mConversationMessageAdapter.insert(mcMessage, mMessageList.size());
                    scrollContentToBottom();
                    if (REPLY_TYPE_INTERNAL == mReplyType) {
                        mcMessage.setType("internal");
                    }
                    sendMCMessage(mcMessage);
                    // The input is cleared after sending, which also triggers the watcher's
                    // empty-text animation.
                    mInputEdt.setText("");
                    changeToTextModel();
                } else if (mInputState == INPUT_STATE_VOICE) {
                    changeToTextModel();
                }
            }
        }
    }

    /**
     * Asks for confirmation, then requests a rating invitation; on success a marker message with
     * the server's id and time is added to both the shown list and the conversation's cache.
     */
    private void handleRequestRating() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.request_rating);
        builder.setPositiveButton(R.string.mq_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMeiqiaApi.requestRating(mConversation.getId()).compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(new Action0() {
                            @Override
                            public void call() {
                                showLoadingDialog(R.string.send_rating_request);
                            }
                        })
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<RatingResp>() {
                            @Override
                            public void call(RatingResp res) {
                                dismissLoadingDialog();
                                if (res.isSuccess()) {
                                    MTextMessage timeMsg = new MTextMessage();
                                    RatingMsgResp msg = res.getMsg();
                                    timeMsg.setId(msg.getId());
                                    timeMsg.setCreated_on(msg.getCreated_on());
                                    timeMsg.setAdapterType(13);
                                    mConversationMessageAdapter.insert(timeMsg, mMessageList.size());
                                    mConversation.getMessageList().add(timeMsg);
                                    scrollContentToBottom();
                                    Toast.makeText(ConversationActivity.this, R.string.send_rating_request_success, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ConversationActivity.this, R.string.send_rating_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                dismissLoadingDialog();
                                Toast.makeText(ConversationActivity.this, R.string.send_rating_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void uploadImageAndSend(final MImageMessage imageMessage) {
        // The image is sent as a multipart form part named file with a fixed filename; the
        // server's returned key becomes the message content and the URL its picture.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file.png",
                        RequestBody.create(MediaType.parse("application/octet-stream"), new File(imageMessage.getLocalPath())))
                .build();

        mUploadApi.upload(requestBody)
                .subscribeOn(Schedulers.io())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<UploadBean>() {

                    @Override
                    public void onNext(UploadBean uploadBean) {
                        imageMessage.setContent(uploadBean.photo_key);
                        imageMessage.setPicUrl(uploadBean.photo_url);
                        imageMessage.setStatus("sending");
                        // The reply tab is read when the upload completes, so the tab selected at
                        // that moment decides the routing.
                        if (REPLY_TYPE_INTERNAL == mReplyType) {
                            imageMessage.setType("internal");
                        }
                        // The whole list is refreshed because the message object already in the
                        // list was changed in place.
                        mConversationMessageAdapter.notifyDataSetChanged();
                        sendMCMessage(imageMessage);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Upload failures mark the message failed so it can be resent from the
                        // list.
                        sendMessageFailed(imageMessage);
                    }
                });
    }


    private void uploadVoiceAndSend(final MVoiceMessage voiceMessage) {
        // Same flow as images with a fixed .amr filename; the returned audio key becomes the
        // content and is later used to rename the local recording.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file.amr",
                        RequestBody.create(MediaType.parse("application/octet-stream"), new File(voiceMessage.getLocalPath())))
                .build();
        mUploadApi.upload(requestBody)
                .subscribeOn(Schedulers.io())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<UploadBean>() {
                    @Override
                    public void onNext(UploadBean uploadBean) {
                        voiceMessage.setContent(uploadBean.audio_key);
                        voiceMessage.setVoiceUrl(uploadBean.audio_url);
                        voiceMessage.setStatus("sending");
                        if (REPLY_TYPE_INTERNAL == mReplyType) {
                            voiceMessage.setType("internal");
                        }
                        mConversationMessageAdapter.notifyDataSetChanged();
                        sendMCMessage(voiceMessage);
                    }

                    @Override
                    public void onError(Throwable e) {
                        sendMessageFailed(voiceMessage);
                    }
                });
    }

    /**
     * Loads the visitor's attribute values into the conversation's visit info, then refreshes
     * custom attribute definitions and finally runs the optional callback; a parse failure is only
     * logged and the callback then does not run.
     */
    private void requestAttrs(final SimpleCallback simpleCallback) {
        mMeiqiaApi.requestAttrs(mConversation.getTrack_id()).compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object jsonObject) {
                        Logger.d("requestAttrs:" + MeiqiaEngine.toJsonString(jsonObject));
                        try {
                            mConversation.getVisit_info().setAttrs(MeiqiaEngine.jsonToHashMap(jsonObject));
                            requestCustomAttrs();
                            if (simpleCallback != null) {
                                simpleCallback.onSuccess();
                            }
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

    private void requestCustomAttrs() {
        // Definitions are cached in a shared manager; once the order list exists, only the popup
        // is refreshed and no request is made.
        if (CustomAttrsManager.getInstance().getCustomAttrsOrderRespList() != null) {
            mClientInfoPopManager.updateAttrs();
            mClientInfoPopManager.updateViewpager();
        } else {
            mMeiqiaApi.requestCustomAttrs()
                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .flatMap(new Func1<JSONObject, Observable<JSONObject>>() {
                        @Override
                        public Observable<JSONObject> call(JSONObject jsonObject) {
                            JSONArray jsonArray = jsonObject.optJSONArray("custom_attrs");
                            List<CustomAttrsResp> customAttrsRespList = new ArrayList<>();
                            Gson gson = new Gson();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                CustomAttrsResp customAttrsResp = gson.fromJson(jsonArray.optString(i), CustomAttrsResp.class);
                                customAttrsRespList.add(customAttrsResp);
                            }
                            CustomAttrsManager.getInstance().setCustomAttrsRespList(customAttrsRespList);
                            return mMeiqiaApi.requestAttrsOrder();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject jsonObject) {
                            JSONArray jsonArray = jsonObject.optJSONArray("orders");
                            List<CustomAttrsOrderResp> customAttrsOrderRespList = new ArrayList<>();
                            Gson gson = new Gson();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                CustomAttrsOrderResp customAttrsOrderResp = gson.fromJson(jsonArray.optString(i), CustomAttrsOrderResp.class);
                                customAttrsOrderRespList.add(customAttrsOrderResp);
                            }
                            CustomAttrsManager.getInstance().setCustomAttrsOrderRespList(customAttrsOrderRespList);
                            // Calls itself again; the order list is now cached, so the second call
                            // just refreshes the popup.
                            requestCustomAttrs();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.d("", "");
                        }
                    });
        }
    }

    private void requestMCMessageList() {
        // Also reloads attributes. If the conversation already has cached messages they are shown
        // directly; otherwise the first page is fetched from the streams endpoint with include=1,
        // limit=1 and type=later for this conversation id.
        if (mConversation != null) {
            requestAttrs(null);
            if (mConversation.getMessageList().size() == 0) {
                String getPrivateMessage = "conversation/"
                        + mConversation.getTrack_id()
                        + "/streams?conv_id=" + mConversation.getId()
                        + "&include=1&order=0&limit=1&type=later&browser_id="
                        + mSharePref.getBrowserId();
                mMeiqiaApi.requestMCMessageList("https://service.example/" + getPrivateMessage)
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object response) {
                                Logger.d("requestMCMessageList:" + MeiqiaEngine.toJsonString(response));
                                try {
                                    JSONObject responseObj = new JSONObject(MeiqiaEngine.toJsonString(response));
                                    mConvIds = JsonUtils.getJsonToIntArray(responseObj
                                            .optJSONArray("conv_ids"));
                                    List<Conversation> conversationList = JsonUtils.getConversationListWithMessageFromJsonObj(
                                            ConversationActivity.this, responseObj);
                                    // Conversations are sorted by created_on ascending; only the
                                    // one matching the shown id replaces the cached messages and
                                    // sets the list preview from its newest message.
                                    sortConversation(conversationList);
                                    for (Conversation conversation : conversationList) {
                                        if (mConversation.getId() == conversation.getId()) {
                                            mConversation.setMessageList(conversation.getMessageList());
                                            if (conversation.getMessageList().size() > 0) {
                                                MMessage message = conversation.getMessageList()
                                                        .get(conversation.getMessageList().size() - 1);
                                                String lasContent = ConversationManager.formatConversationLastContent(message);
                                                mConversation.setLast_msg_content(lasContent);
                                                mConversation.setLast_msg_created_on(message.created_on);
                                            }

                                        }
                                    }
                                    // After the first page both cursors point at the shown
                                    // conversation, so paging in either direction starts from it.
                                    mLaterId = mConversation.getId();
                                    mEarlierId = mConversation.getId();
                                    firstLoadMessageList(conversationList);
                                } catch (Exception e) {
                                    // A parse error shows the load-failed view, whose click
                                    // handler retries.
                                    Logger.e(e.getMessage() + " " + e.getClass().getSimpleName());
                                    mSuperRecyclerView.showLoadFailed();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Logger.e(throwable.getMessage() + " " + throwable.getClass().getSimpleName());
                                mSuperRecyclerView.showLoadFailed();
                            }
                        });
            } else {
                mLaterId = mConversation.getId();
                mEarlierId = mConversation.getId();
                List<Conversation> conversationList = new ArrayList<>();
                conversationList.add(mConversation);
                firstLoadMessageList(conversationList);
            }
        }
    }

    private void requestUpdateMessage() {
        // Refreshes only after a first page exists; it reuses the first-page query and merges new
        // messages instead of rebuilding the list.
        if (mConversation != null && mMessageList.size() != 0) {
            String getPrivateMessage = "conversation/"
                    + mConversation.getTrack_id()
                    + "/streams?conv_id=" + mConversation.getId()
                    + "&include=1&order=0&limit=1&type=later&browser_id="
                    + mSharePref.getBrowserId();
            mMeiqiaApi.requestUpdateMessage("https://service.example/" + getPrivateMessage)
                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object response) {
                            Logger.d("requestUpdateMessage:" + MeiqiaEngine.toJsonString(response));
                            try {
                                JSONObject responseObj = new JSONObject(MeiqiaEngine.toJsonString(response));
                                mReloadMessageList = false;
                                mConvIds = JsonUtils.getJsonToIntArray(responseObj
                                        .optJSONArray("conv_ids"));
                                List<Conversation> conversationList = JsonUtils.getConversationListWithMessageFromJsonObj(
                                        ConversationActivity.this, responseObj);
                                if (conversationList.size() > 0) {
                                    // Only the first conversation in the response is used; its
                                    // messages replace the cached list, while the shown list
                                    // receives only the missing ones.
                                    Conversation updateConversation = conversationList.get(0);
                                    List<MMessage> updateMessageList = new ArrayList<>();
                                    mConversation.setMessageList(updateConversation.getMessageList());
                                    // 只取列表中还没有的消息
                                    for (MMessage message : updateConversation.getMessageList()) {
                                        if (!mMessageList.contains(message)) {
                                            updateMessageList.add(message);
                                        }
                                    }

                                    if (updateMessageList.size() != 0) {
                                        MMessage message = updateMessageList.get(updateMessageList.size() - 1);
                                        // The preview here uses raw content, unlike the
                                        // placeholders used for media elsewhere.
                                        mConversation.setLast_msg_content(message.getContent());
                                        mConversation.setLast_msg_created_on(message.created_on);
                                        if (mConversationMessageAdapter != null) {
                                            mMessageList.addAll(updateMessageList);
                                            // New messages are appended and then sorted by
                                            // created_on, deduplicated and given time separators
                                            // before the adapter is told.
                                            sortMessageList(mMessageList);
                                            cleanDupMessages(mMessageList);
                                            TimeUtils.refreshTimeItem(mMessageList);
                                            mConversationMessageAdapter.notifyDataSetChanged();
                                            if (mMessageList.size() > 0) {
                                                mConversationMessageAdapter.downloadVoiceOnInsert(mMessageList);
                                                mSuperRecyclerView.getRecyclerView().smoothScrollToPosition(
                                                        mMessageList.size() - 1);
                                            }
                                            mConversationMessageAdapter.notifyDataSetChanged();
                                        } else {
                                            // Without an adapter the new messages go only into the
                                            // cache, which the first load will show.
                                            mConversation.getMessageList().addAll(updateMessageList);
                                        }
                                    }
                                }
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
    }

    /**
     * Pull-to-refresh handler. It first asks the manager for up to 5 cached conversations next to
     * mLaterId and puts their messages at the top. Otherwise it fetches 5 from the server with
     * type=earlier, moves mLaterId to the smallest returned id, and removes pull-to-refresh when
     * none are returned.
     */
    private void requestLaterConversationList() {
        List<Conversation> conversationList = mConversationManager.getLaterConversationList(
                mConversation.getTrack_id(), mLaterId, 5);
        if (conversationList.size() > 0) {
            loadMessageList(conversationList, true);
            // The cursor moves to the first conversation of the returned batch, so the next pull
            // continues from there.
            mLaterId = conversationList.get(0).getId();
        } else {
            String getPrivateMessage = "conversation/"
                    + mConversation.getTrack_id()
                    + "/streams?conv_id=" + mLaterId
                    + "&include=0&order=0&limit=5&type=earlier&browser_id="
                    + mSharePref.getBrowserId();
            mMeiqiaApi.requestEarlierMessageList("https://service.example/" + getPrivateMessage)
                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object response) {
                            Logger.d("requestLaterConversationList:" + MeiqiaEngine.toJsonString(response));
                            try {
                                if (response != null) {
                                    JSONObject responseObj = new JSONObject(MeiqiaEngine.toJsonString(response));
                                    mConvIds = JsonUtils.getJsonToIntArray(responseObj
                                            .optJSONArray("conv_ids"));
                                    if (mConvIds.length > 0) {
                                        mLaterId = getMaxOrMinId(false, mConvIds, mLaterId);
                                    } else {
                                        // An empty id list means nothing remains in this
                                        // direction, so pull-to-refresh is removed for the rest of
                                        // the screen's life.
                                        mSuperRecyclerView.removeRefreshListener();
                                    }
                                    List<Conversation> conversationList = JsonUtils.getConversationListWithMessageFromJsonObj(
                                            ConversationActivity.this,
                                            mConversation,
                                            responseObj);
                                    loadMessageList(conversationList, true);
                                }
                            } catch (Exception e) {
                                Logger.e(e.getMessage() + " " + e.getClass().getSimpleName());
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Logger.e(throwable.getMessage() + " " + throwable.getClass().getSimpleName());
                            // On error the first item is redrawn, resetting any loading state it
                            // shows.
                            mConversationMessageAdapter.notifyItemChanged(0);
                        }
                    });
        }
    }

    /**
     * History load-more handler. It takes up to 5 cached conversations after mEarlierId or,
     * failing that, requests 5 from the server with order=1 and type=later. The messages go to the
     * bottom of the list, mEarlierId moves to the largest returned id, and an empty id list ends
     * paging.
     */
    private void requestEarlierMessageList() {
        isLoadingEarlierList = true;
        List<Conversation> conversationList = mConversationManager.getEarlierConversationList(
                mConversation.getTrack_id(),
                mEarlierId,
                5);
        if (conversationList.size() > 0) {
            loadMessageList(conversationList, false);
            // The cursor moves to the last conversation of the cached batch.
            mEarlierId = conversationList.get(conversationList.size() - 1)
                    .getId();
            isLoadingEarlierList = false;
        } else {
            String getPrivateMessage = "conversation/" + mConversation.getTrack_id()
                    + "/streams?conv_id=" + mEarlierId
                    + "&include=0&order=1&limit=5&type=later&browser_id=" + mSharePref.getBrowserId();
            mMeiqiaApi.requestEarlierMessageList("https://service.example/" + getPrivateMessage)
                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                                   @Override
                                   public void call(Object response) {
                                       Logger.d("requestEarlierMessageList:" + MeiqiaEngine.toJsonString(response));
                                       if (response != null) {
                                           JSONObject responseObj = null;
                                           try {
                                               responseObj = new JSONObject(MeiqiaEngine.toJsonString(response));
                                               mConvIds = JsonUtils.getJsonToIntArray(responseObj
                                                       .optJSONArray("conv_ids"));
                                               final List<Conversation> conversationList = JsonUtils.getConversationListWithMessageFromJsonObj(
                                                       ConversationActivity.this, responseObj);
                                               // The callback already runs on the main thread, and
                                               // runOnUiThread runs the block immediately in that
                                               // case.
                                               runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       if (mConvIds.length > 0) {
                                                           mEarlierId = getMaxOrMinId(true, mConvIds, mEarlierId);
                                                       } else {
                                                           isNoMoreEarlierConversation = true;
                                                       }
                                                       loadMessageList(conversationList, false);
                                                   }
                                               });
                                           } catch (Exception e) {
                                               Logger.e(e.getMessage() + " " + e.getClass().getSimpleName());
                                           }
                                       }
                                       // Cleared after both success and parse failure, so a later
                                       // scroll may try again.
                                       isLoadingEarlierList = false;
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    Logger.e(throwable.getMessage() + " " + throwable.getClass().getSimpleName());
                                    mConversationMessageAdapter.notifyItemChanged(0);
                                    isLoadingEarlierList = false;
                                }
                            });
        }
    }

    /**
     * Returns the largest or smallest of the ids and the current cursor. For example ids [12, 7,
     * 15] with cursor 10 give 15 for max and 7 for min; an empty array returns the cursor
     * unchanged.
     */
    private int getMaxOrMinId(boolean isMax, int[] integerList, int conversationId) {
        int tempInt = conversationId;
        if (isMax) {
            for (int i : integerList) {
                if (tempInt < i) {
                    tempInt = i;
                }
            }
        } else {
            for (int i : integerList) {
                if (tempInt > i) {
                    tempInt = i;
                }
            }
        }
        return tempInt;
    }

    /**
     * Shared by every page load. It creates the adapter over mMessageList on first use, sorts the
     * conversations oldest first and registers each with the manager. Their messages are
     * flattened, deduplicated within the batch and given time separators, then inserted at the top
     * for later loads or the bottom otherwise.
     */
    private void loadMessageList(List<Conversation> conversationList, boolean isLoadLater) {
        if (mConversationMessageAdapter == null) {
            mConversationMessageAdapter = new ConversationAdapter(this, mMessageList, mSuperRecyclerView.getRecyclerView(), this);
            mSuperRecyclerView.setAdapter(mConversationMessageAdapter);
        }
        sortConversation(conversationList);
        List<MMessage> messageList1 = new ArrayList<>();
        for (Conversation conversation : conversationList) {
            mConversationManager.addOrUpdateClient(conversation);
            messageList1.addAll(conversation.getMessageList());
        }
        // Duplicates are removed only inside this batch; messages already shown are not compared
        // here.
        cleanDupMessages(messageList1);
        TimeUtils.refreshTimeItem(messageList1);
        if (isLoadLater) {
            mConversationMessageAdapter.insertToTop(messageList1);
        } else {
            mConversationMessageAdapter.insertToBottom(messageList1);
        }
        Logger.d("");
    }

    /**
     * First page only: the list is inserted at the top and scrolled to the end, and isLoadFinish
     * is set, which unlocks sending, camera and picker.
     */
    private void firstLoadMessageList(List<Conversation> conversationList) {
        loadMessageList(conversationList, true);
        // From now on pulling down loads more conversations through requestLaterConversationList.
        mSuperRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestLaterConversationList();
            }
        });
        mSuperRecyclerView.setRefreshingColorResources(R.color.primary_dark_material_light, R.color.primary_dark_material_light,
                R.color.primary_dark_material_light, R.color.primary_dark_material_light);
        scrollContentToBottom();
        isLoadFinish = true;
    }

    /**
     * Keeps the first occurrence of each message by its equals and hashCode and preserves order;
     * for example [a, b, a, c] becomes [a, b, c]. The list is changed in place so callers holding
     * it see the result.
     */
    private void cleanDupMessages(List<MMessage> messageList) {
        Set<MMessage> set = new HashSet<MMessage>();
        List<MMessage> newList = new ArrayList<MMessage>();
        for (Iterator<MMessage> iter = messageList.iterator(); iter.hasNext(); ) {
            MMessage element = iter.next();
            if (set.add(element))
                newList.add(element);
        }
        messageList.clear();
        messageList.addAll(newList);
    }

    private void sortConversation(List<Conversation> conversationList) {
        SortConversationClass sortClass = new SortConversationClass();
        Collections.sort(conversationList, sortClass);
    }

    /**
     * Orders conversations by created_on parsed as a long, ascending; for example 100 sorts before
     * 200. A non-numeric value makes parseLong throw NumberFormatException, which aborts the sort.
     */
    public static class SortConversationClass implements Comparator {
        public int compare(Object obj1, Object obj2) {
            Conversation conversation1 = (Conversation) obj1;
            Conversation conversation2 = (Conversation) obj2;
            long t1 = Long.parseLong(conversation1.getCreated_on());
            long t2 = Long.parseLong(conversation2.getCreated_on());
            return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
        }
    }

    private void sortMessageList(List<MMessage> mMessageList) {
        SortMessageClass sortClass = new SortMessageClass();
        Collections.sort(mMessageList, sortClass);
    }

    /**
     * Same ascending created_on order for messages; used after merging updates so new and old
     * messages interleave by time.
     */
    public static class SortMessageClass implements Comparator {
        public int compare(Object obj1, Object obj2) {
            MMessage conversation1 = (MMessage) obj1;
            MMessage conversation2 = (MMessage) obj2;
            long t1 = Long.parseLong(conversation1.getCreated_on());
            long t2 = Long.parseLong(conversation2.getCreated_on());
            return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
        }
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    /**
     * Presenter callback when the conversation had to be fetched: it runs the setup skipped in
     * onCreate, then loads messages and blacklist state.
     */
    @Override
    public void showConversation(Conversation conversation) {
        mConversation = conversation;
        init();
        updateView();
        updateTitle();
        mClientInfoPopManager.refreshTheme();
        requestMCMessageList();
        getBlacklistFromServer();
    }

    @Override
    public void showError(String error) {

    }

    @Override
    public void showConversationError() {
    }

    /**
     * Public entry for callers outside the popup to open its add-tag page.
     */
    public void jumpToTagAddActivity() {
        mClientInfoPopManager.jumpToTagAddActivity();
    }

    private void closeConversation() {
        // Ends the conversation on the server. On success it is removed from the active list,
        // stamped with an end time, put at the head of the history list unless already present,
        // and the screen is left; otherwise the server message is shown.
        mMeiqiaApi.endConversation(new ApiParams("track_id", mConversation.getTrack_id()).with("browser_id", mSharePref.getBrowserId()).with("conversation_id", mConversation.getId()))
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseResp>() {
                    @Override
                    public void call(BaseResp baseResp) {
                        if (baseResp.isSuccess()) {
                            ConversationManager.getInstance().removeActiveConversation(mConversation);
                            mConversation.setEnded_on(TimeUtils.parseLongToTime(System.currentTimeMillis()));
                            List<Conversation> historyConversationList = ConversationManager.getInstance().getHistoryConversationList();
                            if (!historyConversationList.contains(mConversation)) {
                                Log.d("dev_tag", "Conversation Activity");
                                historyConversationList.add(0, mConversation);
                            }
                            onBackPressed();
                        } else {
                            ToastUtil.show(baseResp.getMessage());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastUtil.show(R.string.end_conversation_failed);
                    }
                });
    }

    /**
     * Loads online agents for a redirect ("redirect") or an internal mention ("inner@"); the
     * loading dialog is shown on the calling main thread before the request starts.
     */
    private void requestOnlineAgent(final String type) {
        showLoadingDialog(null);
        mMeiqiaApi.requestOnlineAgent().compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object response) {
                        dismissLoadingDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(MeiqiaEngine.toJsonString(response));
                            final List<MAgent> agentList = new ArrayList<>();
                            JSONArray agents = jsonObject.optJSONArray("agents");
                            if (agents.length() == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ConversationActivity.this, R.string.no_agent_online, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                for (int i = 0; i < agents.length(); i++) {
                                    JSONObject agentObj = agents.optJSONObject(i);
                                    MAgent agent = JsonUtils.getAgentFromJsonObj(agentObj);
                                    // The conversation's current agent is left out, so an answer
                                    // holding only that agent ends in the no-agent toast.
                                    if (agent.getId() != mConversation.getAgent_id()) {
                                        agentList.add(agent);
                                    }
                                }
                                if (CommonUtils.isEmpty(agentList)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ConversationActivity.this, R.string.no_agent_online, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(ConversationActivity.this);
                                    BaseRecyclerAdapter<MAgent> adapter = new BaseRecyclerAdapter<MAgent>(ConversationActivity.this, agentList) {
                                        @Override
                                        public int getItemLayoutId(int viewType) {
                                            return R.layout.item_online_agent;
                                        }

                                        @Override
                                        public void bindData(RecyclerViewHolder holder, int position, MAgent item) {
                                            holder.getTextView(R.id.agent_name_tv).setText(item.getRealname());
                                            int stateRes;
                                            // Status dot: grey for offline, green for online and
                                            // on_duty, yellow for any other online status.
                                            if (!item.getIs_online()) {
                                                stateRes = R.drawable.gray_circle;
                                            } else {
                                                stateRes = "on_duty".equals(item.getStatus()) ? R.drawable.green_circle : R.drawable.yellow_circle;
                                            }
                                            holder.getImageView(R.id.agent_online_state_iv).setBackgroundResource(stateRes);
                                        }
                                    };
                                    adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View v, int position) {
                                            MAgent targetAgent = agentList.get(position);
                                            // A redirect moves the conversation to the chosen
                                            // agent; any other type clears the "@" from the input
                                            // and posts an internal mention.
                                            if (TextUtils.equals("redirect", type)) {
                                                requestTargetAgent(targetAgent.getId() + "", targetAgent.getRealname());
                                            } else {
                                                mInputEdt.setText("");
                                                requestInnerNotify(targetAgent);
                                            }
                                            mAgentChooseDialog.dismiss();
                                        }
                                    });
                                    mAgentChooseDialog = builder.adapter(adapter, null).show();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        dismissLoadingDialog();
                    }
                });
    }

    private void requestInnerNotify(MAgent targetAgent) {
        MMessage mcMessage = new MTextMessage();
        mcMessage.setStatus("sending");
        mcMessage.setContent("@" + targetAgent.getNickname());
        mcMessage.setType("internal");
        mConversationMessageAdapter.insert(mcMessage, mMessageList.size());
        scrollContentToBottom();
        ApiParams apiParams = new ApiParams("content", mcMessage.getContent())
                .with("track_id", mConversation.getTrack_id())
                .with("type", mcMessage.getContent_type())
                .with("browser_id", mSharePref.getBrowserId())
                .with("conversation_id", mConversation.getId());
        // Sent straight to the colleague endpoint regardless of the selected tab, with the
        // conversation id included.
        sendMessageToColleague(mcMessage, apiParams);

        ApiParams params = new ApiParams();
        params.put("agent_id", targetAgent.getId());
        mMeiqiaApi.internalRemind(mConversation.getId(), params).compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseResp>() {
                    @Override
                    public void call(BaseResp baseResp) {
                        if (!baseResp.isSuccess()) {
                            ToastUtil.show(R.string.inner_mention_fail);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.e(throwable.getMessage());
                        ToastUtil.show(R.string.inner_mention_fail);
                    }
                });
    }

    private void requestTargetAgent(final String targetAgentId, final String targetAgentName) {
        // The target id is parsed from its decimal string; success shows a toast and leaves the
        // screen.
        mMeiqiaApi.conversationRedirect(mConversation.getId(), new ApiParams("to", Integer.parseInt(targetAgentId)))
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        ToastUtil.show(getResources().getString(R.string.redirect_suc) + " " + targetAgentName);
                        // The agent's own conversation leaves the active list; a colleague's
                        // conversation leaves the colleague list only when it was redirected to
                        // the logged-in agent.
                        if (!isColleagues) {
                            ConversationManager.getInstance().removeActiveConversation(mConversation);
                        } else {
                            if(Long.parseLong(targetAgentId) == mLoginAgent.getId()){
                                ConversationManager.getInstance().removeColleagueConversation(mConversation);
                            }
                        }
                        onBackPressed();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.e(throwable.getMessage());
                    }
                });
    }

    private void intoBlackList() {
    }

    private void fixLastMsgContent() {
        // Only photo, audio and file get a placeholder preview; other content types keep the
        // preview already set.
        if (mMessageList != null && mMessageList.size() > 0) {
            MMessage mMessage = mMessageList.get(mMessageList.size() - 1);
            String contentType = mMessage.getContent_type();
            if (!TextUtils.isEmpty(contentType)) {
                switch (contentType) {
                    case "photo":
                        mConversation.setLast_msg_content("[图片]");
                        break;
                    case "audio":
                        mConversation.setLast_msg_content("[语音]");
                        break;
                    case "file":
                        mConversation.setLast_msg_content("[文件]");
                        break;
                }
            }
        }
    }

    /**
     * Event-bus delivery of a pushed message: it is accepted only for this visitor's track id and
     * when not already shown; before the first load it is queued in the conversation cache
     * instead.
     */
    public void onEventMainThread(MMessage newMessage) {
        if (newMessage.getTrack_id().equals(mConversation.getTrack_id()) && !mMessageList.contains(newMessage)) {
            mConversation.setUnreadCnt(0);
            if (mConversationMessageAdapter == null) {
                mConversation.getMessageList().add(newMessage);
                return;
            }
            mConversationMessageAdapter.insert(newMessage, mMessageList.size());
            // Scrolls straight to the new last position so incoming messages are visible at once.
            mSuperRecyclerView.getRecyclerView().scrollToPosition(mMessageList.size() - 1);
            LogUtils.d(TAG, "onEvent newMessage " + newMessage.getContent());
        }
    }

    public void onEvent(InputtingMessage inputtingMessage) {
        LogUtils.d(TAG, "inputting content = " + inputtingMessage.getContent());
        // Only typing from this visitor is shown, as a toast near the top with the inputting
        // prefix and the visitor's current text.
        if (inputtingMessage.getFromId().equals(mConversation.getTrack_id())) {
            if (!TextUtils.isEmpty(inputtingMessage.getContent())) {
                String prefix = getResources().getString(R.string.inputting);
                Toast toast = Toast.makeText(this, prefix + inputtingMessage.getContent(), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, CommonUtils.dip2px(60));
                toast.show();
            }
        }
    }

    public void onEventMainThread(String event) {
        switch (event) {
            // Attribute changes refresh the popup and the title, which is built from the visit
            // info.
            case "event_update_conversation_attr":
                mClientInfoPopManager.updateAttrs();
                mClientInfoPopManager.updateViewpager();
                updateTitle();
                break;
        }
    }

    public void onEventMainThread(SocketOpenEvent event) {
        // After a socket reconnect the list catches up only if a reload was flagged.
        if (mReloadMessageList) {
            requestUpdateMessage();
        }
    }

    public void onEventMainThread(ConversationEndEvent event) {
        // When this conversation ends elsewhere, the screen turns read-only and is treated as a
        // history conversation from then on.
        if (mConversation.getTrack_id().equals(event.getTrack_id())) {
            updateEditState(false);
            isHistoryConversation = true;
        }
    }

    public void inputting() throws JSONException, UnsupportedEncodingException {
    }

    public void onEventMainThread(UpdateCustomField event) {
        // Re-reads the visitor's attribute values after a custom field update.
        requestAttrs(new SimpleCallback() {
            @Override
            public void onSuccess() {
                requestCustomAttrs();
            }

            @Override
            public void onFailure(int code, String errorMsg) {

            }
        });
    }

    public void onEventMainThread(VisitBlackEvent event) {
        // Blacklist changes made elsewhere for this visitor switch the sheet and the bottom area.
        if (TextUtils.equals(mConversation.getTrack_id(), event.getTrackId())) {
            if (event.isBlackAdd()) {
                showBlackBootSheet();
            } else {
                showNormalBootSheet();
            }
        }
    }


    /**
     * true shows the input area and hides the history views; false hides input and shows the
     * history area, with the create-summary button only when no summary exists and the feature is
     * on.
     */
    private void updateEditState(boolean isShow) {
        if (isShow) {
            mHistoryBottomView.setVisibility(View.GONE);
            mHistorySummary.setVisibility(View.GONE);
            mInputBox.setVisibility(View.VISIBLE);
            mCustomKeyboardLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.reply_bottom).setVisibility(View.VISIBLE);
        } else {
            mHistoryBottomView.setVisibility(View.VISIBLE);
            mInputBox.setVisibility(View.GONE);
            mCustomKeyboardLayout.setVisibility(View.GONE);
            findViewById(R.id.reply_bottom).setVisibility(View.GONE);
            if (!mConversation.getHas_summary()) {
                if (enterpriseFeatureConfig.isConversationSummaryFeatureEnable()) {
                    mCreateSummary.setVisibility(View.VISIBLE);
                } else {
                    mCreateSummary.setVisibility(View.GONE);
                }
            } else {
                mCreateSummary.setVisibility(View.GONE);
            }
        }
    }

    private void updateTitle() {
        // The title view exists only after the menu was built, so this is skipped before then or
        // after a recreation.
        if (mTitleTv != null)
            mTitleTv.setText(CommonUtils.generateVisitInfoName(mConversation.getId(), mConversation.getVisit_info()));
    }

    public void onEventMainThread(MRatingMessage newMessage) {
        // Rating messages are added only when the adapter exists; before the first load they are
        // not queued.
        if (mConversationMessageAdapter != null && newMessage.getTrack_id().equals(mConversation.getTrack_id()) && !mMessageList.contains(newMessage)) {
            mConversation.setUnreadCnt(0);
            mConversationMessageAdapter.insert(newMessage, mMessageList.size());
            scrollContentToBottom();
        }
    }

    /**
     * Inserts a sending image at the end of the adapter so it shows before the upload, then
     * uploads it; the content and picture URL are filled in when the upload returns.
     */
    private void sendImageMessage(String currPath) {
        MImageMessage imageMessage = new MImageMessage();
        imageMessage.setAdapterType(4);
        imageMessage.setLocalPath(currPath);
        imageMessage.setStatus("sending");
        mConversationMessageAdapter.insert(imageMessage, mConversationMessageAdapter.getItemCount());
        mSuperRecyclerView.getRecyclerView().smoothScrollToPosition(mConversationMessageAdapter.getItemCount());
        uploadImageAndSend(imageMessage);
    }

    /**
     * Same pattern for a recorded voice message: shown as sending at the end, then uploaded and
     * sent.
     */
    private void sendVoiceMessage(MVoiceMessage voiceMessage) {
        voiceMessage.setStatus("sending");
        voiceMessage.setAdapterType(6);
        mConversationMessageAdapter.insert(voiceMessage, mConversationMessageAdapter.getItemCount());
        mSuperRecyclerView.getRecyclerView().smoothScrollToPosition(mConversationMessageAdapter.getItemCount());
        uploadVoiceAndSend(voiceMessage);
    }

    public void sendMCMessage(final MMessage mcMessage) {
        // Every outgoing message carries the logged-in agent so the adapter can render it as this
        // agent's message.
        mcMessage.setAgent(mLoginAgent);
        ApiParams apiParams = new ApiParams("content", mcMessage.getContent())
                .with("track_id", mConversation.getTrack_id())
                .with("type", mcMessage.getContent_type())
                .with("browser_id", mSharePref.getBrowserId());
        // Only rich_text messages carry an extra, and these are always MRichReplyMessage
        // instances, so the cast holds.
        if (TextUtils.equals(mcMessage.getContent_type(), "rich_text")) {
            apiParams.with("extra", ((MRichReplyMessage) mcMessage).getExtra());
        }
        // Goes to the visitor only on the reply tab and when the message was not marked internal;
        // everything else gets the conversation id and goes to the colleague endpoint.
        if (REPLY_TYPE_REPLY == mReplyType && !"internal".equals(mcMessage.getType())) {
            sendMessageToCustomer(mcMessage, apiParams);
        } else {
            apiParams.with("conversation_id", mConversation.getId());
            sendMessageToColleague(mcMessage, apiParams);
        }
    }

    /**
     * Sends to the visitor. On a success flag the message becomes arrived and takes its id and
     * time from the msg object. The preview and time separators are refreshed and a sound plays.
     * Either way the message is added to the conversation's cache.
     */
    private void sendMessageToCustomer(final MMessage mcMessage, ApiParams apiParams) {
        mMeiqiaApi.sendMCMessage(apiParams).compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                               @Override
                               public void call(Object response) {
                                   try {
                                       JSONObject responseObj = new JSONObject(MeiqiaEngine.toJsonString(response));
                                       mHasSendMessage = true;
                                       boolean isSuc = responseObj.optBoolean("success");
                                       JSONObject msgObj = responseObj.optJSONObject("msg");
                                       if (isSuc) {
                                           mcMessage.setStatus("arrived");
                                           mcMessage.setId(msgObj.optLong("id"));
                                           mcMessage.setCreated_on(msgObj.optString("created_on"));
                                           switch (mcMessage.getContent_type()) {
                                               case "photo":
                                                   mConversation.setLast_msg_content("[图片]");
                                                   break;
                                               case "audio":
                                                   MVoiceMessage voiceMessage1 = (MVoiceMessage) mcMessage;
                                                   // After delivery the local recording is renamed
                                                   // after the uploaded audio key, and the message
                                                   // points at the new path.
                                                   String path = MQAudioRecorderManager.renameVoiceFilename(mApp, voiceMessage1.getLocalPath(), voiceMessage1.getContent());
                                                   voiceMessage1.setLocalPath(path);
                                                   mConversation.setLast_msg_content("[语音]");
                                                   break;
                                               case "file":
                                                   mConversation.setLast_msg_content("[文件]");
                                                   break;
                                               default:
                                                   mConversation.setLast_msg_content(mcMessage.getContent());
                                                   break;
                                           }
                                           TimeUtils.refreshTimeItem(mMessageList);
                                           // created_on falls back to the current time in
                                           // milliseconds when the server did not return one.
                                           mConversation.setLast_msg_created_on(msgObj.optString("created_on", "" + System.currentTimeMillis()));
                                           runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   mConversationMessageAdapter.notifyDataSetChanged();
                                               }
                                           });
                                           mSoundPoolManager.playSound(R.raw.mq_send_message);
                                       } else {
                                           sendMessageFailed(mcMessage);
                                       }
                                       mConversation.getMessageList().add(mcMessage);
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                   }
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // On transport errors the message is cached and marked failed; the
                                // no-network toast is shown only when the device is offline.
                                mConversation.getMessageList().add(mcMessage);
                                sendMessageFailed(mcMessage);
                                if (!CommonUtils.isNetWork()) {
                                    Toast toast = Toast.makeText(ConversationActivity.this, R.string.no_net, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.TOP, 0, CommonUtils.dip2px(60));
                                    toast.show();
                                }
                            }
                        });
    }

    /**
     * Closes this screen when another instance opens the same conversation id; broadcasts without
     * an id read as -1.
     */
    private class FinishConversationActivityReceiver extends BroadcastReceiver {

        public static final String ACTION_FINISH = "action_finish_conv";
        public static final String KEY_CONV_ID = "KEY_CONV_ID";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_FINISH.equals(action)) {
                int convId = intent.getIntExtra(KEY_CONV_ID, -1);
                if (mConversationId == convId) {
                    finish();
                }
            }
        }
    }

    /**
     * Posts an internal note. Any response that parses as JSON is treated as delivered, and its id
     * and created_on come from the top level of the response rather than from a msg object.
     * Otherwise it mirrors the visitor path.
     */
    private void sendMessageToColleague(final MMessage mcMessage, ApiParams apiParams) {
        mMeiqiaApi.sendInternalMsg(apiParams).compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                               @Override
                               public void call(Object response) {
                                   try {
                                       JSONObject responseObj = new JSONObject(MeiqiaEngine.toJsonString(response));
                                       if (responseObj != null) {
                                           mHasSendMessage = true;
                                           // The type is forced to internal here because rich
                                           // replies and other messages can reach this path
                                           // without it set.
                                           mcMessage.setType("internal");
                                           mcMessage.setStatus("arrived");
                                           mcMessage.setId(responseObj.optLong("id"));
                                           mcMessage.setCreated_on(responseObj.optString("created_on"));
                                           switch (mcMessage.getContent_type()) {
                                               case "photo":
                                                   mConversation.setLast_msg_content("[图片]");
                                                   break;
                                               case "audio":
                                                   MVoiceMessage voiceMessage = (MVoiceMessage) mcMessage;
                                                   String newLocalPath = MQAudioRecorderManager.renameVoiceFilename(mApp, voiceMessage.getLocalPath(), voiceMessage.getContent());
                                                   voiceMessage.setLocalPath(newLocalPath);
                                                   mConversation.setLast_msg_content("[语音]");
                                                   break;
                                               case "file":
                                                   mConversation.setLast_msg_content("[文件]");
                                                   break;
                                               default:
                                                   mConversation.setLast_msg_content(mcMessage.getContent());
                                                   break;
                                           }
                                           TimeUtils.refreshTimeItem(mMessageList);
                                           mConversation.setLast_msg_created_on(responseObj.optString("created_on", "" + System.currentTimeMillis()));
                                           runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   mConversationMessageAdapter.notifyDataSetChanged();
                                               }
                                           });
                                           mSoundPoolManager.playSound(R.raw.mq_send_message);
                                       } else {
                                           sendMessageFailed(mcMessage);
                                       }
                                       mConversation.getMessageList().add(mcMessage);
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                   }
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                mConversation.getMessageList().add(mcMessage);
                                sendMessageFailed(mcMessage);
                                if (!CommonUtils.isNetWork()) {
                                    Toast toast = Toast.makeText(ConversationActivity.this, R.string.no_net, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.TOP, 0, CommonUtils.dip2px(60));
                                    toast.show();
                                }
                            }
                        });
    }

    /**
     * Marks a message failed on the UI thread and redraws; the adapter then offers a resend, which
     * comes back through onResend.
     */
    private void sendMessageFailed(final MMessage mcMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mcMessage.setStatus("failed");
                mConversationMessageAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes the raised look and, only when the button was in the sendable state, shrinks and
     * fades it in 200 ms, swaps to the grey icon and background, then grows it back in another 200
     * ms.
     */
    private void startSendTextUnFocusedAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSendTextBtn.setElevation(0);
        }
        if (isSendAbleStatus) {
            isSendAbleStatus = false;
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 1.0f, 0.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 1.0f, 0.0f);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 1.0f, 0.0f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new AccelerateInterpolator());
            animatorSet.setDuration(200);

            animatorSet.play(scaleX).with(scaleY).with(alpha);

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSendTextBtn.setImageResource(R.drawable.ic_send_icon_grey);
                    mSendTextBtn.setBackgroundResource(R.drawable.send_back_normal);

                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 0.0f, 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 0.0f, 1.0f);
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 0.0f, 1.0f);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(200);
                    animatorSet.setInterpolator(new DecelerateInterpolator());

                    animatorSet.play(scaleX).with(scaleY).with(alpha);
                    animatorSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animatorSet.start();
        }
    }

    /**
     * Raises the button by 3dp and, only when it was not sendable, runs the same 200 ms shrink,
     * swaps to the white icon and pressed background, then grows back.
     */
    private void startSentTextFocusedAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSendTextBtn.setElevation(CommonUtils.dip2px(3));
        }
        if (!isSendAbleStatus) {
            isSendAbleStatus = true;

            ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 1.0f, 0.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 1.0f, 0.0f);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 1.0f, 0.0f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new AccelerateInterpolator());

            animatorSet.play(scaleX).with(scaleY).with(alpha);

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSendTextBtn.setImageResource(R.drawable.ic_send_icon_white);
                    mSendTextBtn.setBackgroundResource(R.drawable.send_back_pressed);

                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 0.0f, 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 0.0f, 1.0f);
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 0.0f, 1.0f);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(200);
                    animatorSet.setInterpolator(new DecelerateInterpolator());

                    animatorSet.play(scaleX).with(scaleY).with(alpha);
                    animatorSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animatorSet.start();
        }
    }

    /**
     * Switches the input state to text, makes sure the input and emotion button are shown, and
     * closes the voice panel if it is open.
     */
    private void changeToTextModel() {
        mInputState = INPUT_STATE_TEXT;
        if (!mInputEdt.isShown()) {
            mInputEdt.setVisibility(View.VISIBLE);
        }

        if (!mEmotionBtn.isShown()) {
            mEmotionBtn.setVisibility(View.VISIBLE);
        }
        String content = mInputEdt.getText().toString();
        if (TextUtils.isEmpty(content)) {
        }
        if (mCustomKeyboardLayout.isVoiceKeyboardVisible()) {
            mCustomKeyboardLayout.closeVoiceKeyboard();
        }
    }

    /**
     * For a blacklisted visitor the reply area is hidden and the label shows the blacklist text.
     * Otherwise a live conversation shows the reply area. A history one shows create-summary when
     * no summary exists, and the history summary label only when summarised ids exist, if
     * summaries are enabled.
     */
    private void updateBlackState(boolean isInBlackList) {
        if (isInBlackList) {
            findViewById(R.id.reply_bottom).setVisibility(View.GONE);
            mHistorySummary.setVisibility(View.VISIBLE);
            mHistorySummary.setText(R.string.blacklist_state);
        } else {
            if (!isHistoryConversation) {
                findViewById(R.id.reply_bottom).setVisibility(View.VISIBLE);
                mHistorySummary.setVisibility(View.GONE);
                mHistorySummary.setText(R.string.conversation_finish);
            } else {
                // 历史会话：根据是否开启小结功能显示
                if (!enterpriseFeatureConfig.isConversationSummaryFeatureEnable()) {
                    mHistorySummary.setText(R.string.conversation_finish);
                } else {
                    if (mConversation.has_summary) {
                        mCreateSummary.setVisibility(View.GONE);
                    } else {
                        mCreateSummary.setVisibility(View.VISIBLE);
                    }
                    if (summaryConvIds.length == 0) {
                        mHistorySummary.setVisibility(View.GONE);
                    } else {
                        mHistorySummary.setText(R.string.history_summary);
                        mHistorySummary.setVisibility(View.VISIBLE);
                    }

                }

            }
        }
    }

    private void handleAddToBlacklist() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_add_to_blacklist);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiParams apiParams = new ApiParams();
                // Adding to the blacklist sends the track, visit and conversation ids; on success
                // the flag is set and the blacklist sheet replaces the normal one.
                apiParams.put("track_id", mConversation.getTrack_id());
                apiParams.put("visit_id", mConversation.getVisit_id());
                apiParams.put("conv_id", mConversation.getId());
                mMeiqiaApi.putToBlacklist(apiParams)
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(new Action0() {
                            @Override
                            public void call() {
                                showLoadingDialog(R.string.loading_please_wait);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<BaseResp>() {
                            @Override
                            public void call(BaseResp baseResp) {
                                dismissLoadingDialog();
                                if (baseResp.isSuccess()) {
                                    ToastUtil.show(R.string.add_blacklist_success);
                                    mIsInBlackList = true;
                                    showBlackBootSheet();
                                } else {
                                    ToastUtil.show(R.string.add_blacklist_failed);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                dismissLoadingDialog();
                                Toast.makeText(ConversationActivity.this, R.string.error_net, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * 将人从黑名单中剔除
     */
    private void handleDeleteFormBlacklist() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_delete_from_blacklist);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiParams apiParams = new ApiParams();
                // Removing sends only the track id; on success the normal sheet and bottom area
                // come back.
                apiParams.put("track_id", mConversation.getTrack_id());
                mMeiqiaApi.deleteFromBlacklist(apiParams)
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(new Action0() {
                            @Override
                            public void call() {
                                showLoadingDialog(R.string.loading_please_wait);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<BaseResp>() {
                            @Override
                            public void call(BaseResp baseResp) {
                                dismissLoadingDialog();
                                if (baseResp.isSuccess()) {
                                    ToastUtil.show(R.string.remove_blacklist_success);
                                    mIsInBlackList = false;
                                    showNormalBootSheet();
                                } else {
                                    ToastUtil.show(R.string.remove_blacklist_failed);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                dismissLoadingDialog();
                                Toast.makeText(ConversationActivity.this, R.string.error_net, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void getBlacklistFromServer() {
        if (mConversation != null) {
            // Checks whether this visitor's track id appears in the server blacklist; a match
            // switches to the blacklist sheet, while no match leaves the current state as it is.
            mMeiqiaApi.getBlacklistByTrackId(mConversation.getTrack_id(), mSharePref.getBrowserId())
                    .subscribeOn(Schedulers.io())
                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<BlacklistResp>() {
                        @Override
                        public void call(BlacklistResp blacklistResp) {
                            if (blacklistResp.isSuccess()) {
                                ArrayList<BlackCustomer> visitBlacklist = blacklistResp.getVisit_blacklist();
                                for (BlackCustomer customer : visitBlacklist) {
                                    if (customer.getTrack_id().equals(mConversation.getTrack_id())) {
                                        mIsInBlackList = true;
                                        showBlackBootSheet();
                                    }
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Dismissing the loading dialog here is harmless when none is showing;
                            // the network error toast is shown on any failure.
                            dismissLoadingDialog();
                            Toast.makeText(ConversationActivity.this, R.string.error_net, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
}
