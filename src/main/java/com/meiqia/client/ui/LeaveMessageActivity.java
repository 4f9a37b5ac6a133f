/*
 * Shows one leave-message thread to an agent, lets the agent answer it and manages its status. The
 * thread is loaded lazily: onCreateOptionsMenu starts requestMCMessageList. That call goes through
 * firstLoadMessageList into loadMessageList, which builds the ConversationAdapter over the shared
 * mMessageList. Pull-to-refresh pages with requestLaterConversationList, and on closed threads
 * scroll-to-end pages with requestEarlierMessageList. Text, image and voice replies are first
 * inserted as "sending" items; media is uploaded, and then sendReplyMessage posts the reply and
 * flips the item to "arrived" or "failed". Three tabs set mReplyType and mReplyTo, which every
 * send reads. The more button's click listener is swapped between four bottom sheets as the closed
 * and blacklist state changes.
 */
package com.meiqia.client.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.reflect.TypeToken;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.R;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.model.BlackCustomer;
import com.meiqia.client.model.LeaveMessageBean;
import com.meiqia.client.model.MFileMessage;
import com.meiqia.client.model.MImageMessage;
import com.meiqia.client.model.MMessage;
import com.meiqia.client.model.MRatingMessage;
import com.meiqia.client.model.MTextMessage;
import com.meiqia.client.model.MVoiceMessage;
import com.meiqia.client.model.UploadBean;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.network.model.BaseResp;
import com.meiqia.client.network.model.BlacklistResp;
import com.meiqia.client.network.model.RatingMsgResp;
import com.meiqia.client.network.model.RatingResp;
import com.meiqia.client.network.model.ReplyResp;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.model.TagList;
import com.meiqia.client.ui.adapter.BaseRecyclerAdapter;
import com.meiqia.client.ui.adapter.ConversationAdapter;
import com.meiqia.client.ui.adapter.RecyclerViewHolder;
import com.meiqia.client.ui.widget.BadgeImageButton;
import com.meiqia.client.ui.widget.ClientInfoPopManager;
import com.meiqia.client.ui.widget.CustomKeyboardLayout;
import com.meiqia.client.utils.ClientInfoUtils;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.DBUtil;
import com.meiqia.client.utils.GsonUtils;
import com.meiqia.client.utils.JsonUtils;
import com.meiqia.client.utils.LogUtils;
import com.meiqia.client.utils.MQSoundPoolManager;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.SimpleSubscriber;
import com.meiqia.client.utils.SimpleTextWatcher;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.meiqiasdk.activity.MQPhotoPickerActivity;
import com.meiqia.meiqiasdk.util.MQAudioPlayerManager;
import com.meiqia.meiqiasdk.util.MQAudioRecorderManager;
import com.meiqia.meiqiasdk.util.MQEmotionUtil;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.ActivityEvent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LeaveMessageActivity extends AbsConversionActivity implements View.OnClickListener, View.OnTouchListener, CustomKeyboardLayout.Callback, ConversationAdapter.OnReSendListener {

    /**
     * Sent as the "type" parameter when the internal tab is selected; sendReplyMessage then omits
     * content_type and "to", so the note goes to no external channel.
     */
    private static final String REPLY_TYPE_INTERNAL = "internal";
    /**
     * Default reply type, shared by the source-channel tab and the email tab; those two tabs
     * differ only in the mReplyTo target they set.
     */
    private static final String REPLY_TYPE_REPLY = "reply";

    private View mInputBox;
    private View mTitleRl;
    private TextView mTitleTv;
    private View mMoreBtn;
    private View mPhoneBtn;
    private EditText mInputEdt;
    private BadgeImageButton mSendTextBtn;
    private View mEmotionBtn;
    private View mVoiceBtn;
    private SuperRecyclerView mSuperRecyclerView;
    private CustomKeyboardLayout mCustomKeyboardLayout;
    private View mEmojiSelectIndicator;
    private ImageView mEmojiSelectImg;
    private View mPhotoSelectIndicator;
    private ImageView mPhotoSelectImg;
    private View mVoiceSelectIndicator;
    private ImageView mVoiceSelectImg;
    private View mFinishView;
    /**
     * Set after a reply is accepted by the server; onStop then asks ConversationManager to move
     * this conversation to the top of the active list.
     */
    private boolean mHasSendMessage;

    /**
     * Read by handleSendText and the text watcher; changeToTextModel resets it to
     * INPUT_STATE_TEXT.
     */
    private int mInputState;// 0 to text input; 1 to voice input
    /**
     * Refreshed on every scroll from the LinearLayoutManager and compared with the adapter item
     * count when scrolling stops, to detect that the last row is on screen.
     */
    private int mLastVisibleItem;

    /**
     * Keeps a second earlier-page request from starting while one is in flight; cleared in every
     * branch of requestEarlierMessageList.
     */
    private boolean isLoadingEarlierList;// 是否正在上拉加载之前的会话
    /**
     * Set once the server returns an empty conv_ids array for an earlier page; after that,
     * scrolling to the end no longer triggers paging.
     */
    private boolean isNoMoreEarlierConversation;
    /**
     * Set by firstLoadMessageList; until then, sending text, picking photos and opening the camera
     * only show an "unfinished load" toast.
     */
    private boolean isLoadFinish;
    private ClientInfoPopManager mClientInfoPopManager;
    /**
     * Holds the conv_ids array from the most recent stream response; each request overwrites it,
     * and the paging callbacks derive the next cursor from it.
     */
    private int[] mConvIds;
    private SharedPref mSharePref;
    /**
     * Starts at the leave message id and is reset to mConversation's id after the first load;
     * earlier paging raises it to the largest returned conversation id.
     */
    private int mEarlierId;// 以该id为基准，加载之前的会话
    /**
     * Starts at the same id as mEarlierId; later paging lowers it to the smallest returned
     * conversation id or to the first locally cached conversation.
     */
    private int mLaterId;// 以该id为基准，加载之后的会话
    private Conversation mConversation;
    /**
     * Taken from the leave message bean; it also seeds both paging cursors in onCreate.
     */
    private int mConversationId;// 用来获取会话
    private ConversationAdapter mConversationMessageAdapter;
    /**
     * The adapter is constructed over this same list object, and requestUpdateMessage sorts and
     * dedupes it in place before notifyDataSetChanged. It must therefore never be replaced by a
     * new list.
     */
    private List<MMessage> mMessageList;

    private static final int INPUT_STATE_TEXT = 0;
    private static final int INPUT_STATE_VOICE = 1;

    /**
     * Request codes for onActivityResult; the tag editor result is matched by the literal 100
     * there instead of a constant.
     */
    private static final int REQUEST_CODE_CAMERA = 0;
    private static final int REQUEST_CODE_PHOTO = 1;
    private static final int REQUEST_QUICK_REPLY = 16;
    private MQSoundPoolManager mSoundPoolManager;
    /**
     * Static, so other screens can read it; set in onStart and cleared in onDestroy, and the
     * file-download error toasts are shown only while it is true.
     */
    public static boolean isShow = false;
    private boolean isHistoryConversation;
    /**
     * True when the activity is being recreated from a saved state; onCreateOptionsMenu then skips
     * all setup and onDestroy does not overwrite the stored input draft.
     */
    private boolean isSavedInstanceState;
    /**
     * Static switch checked in onResume to trigger requestUpdateMessage; it is cleared inside that
     * request once the response parses as JSON.
     */
    public static boolean mReloadMessageList;// 判断是否需要重新拉取消息
    /**
     * Absolute path handed to the camera app as EXTRA_OUTPUT; onActivityResult reads the photo
     * back from it.
     */
    private String cameraPicPath;
    private MAgent mLoginAgent;
    private ConversationManager mConversationManager;
    /**
     * Chooses which bottom sheet variant the more button opens and keeps the input box hidden
     * while true.
     */
    private boolean isInBlackList;
    private View mTabSdkLayout;
    private TextView mTabSdkTxt;
    private View mTabSdkIndicator;
    private View mTabEmailLayout;
    private TextView mTabEmailTxt;
    private View mTabEmailIndicator;
    private View mTabInternalLayout;
    private TextView mTabInternalTxt;
    private View mTabInternalIndicator;
    private DBUtil mDbUtil;
    /**
     * Read at send time, so a tab switch during an upload changes the type of the pending reply.
     */
    private String mReplyType = REPLY_TYPE_REPLY;
    private LeaveMessageBean mLeaveMessage;
    /**
     * Filled from the visitor attribute "tel" in requestAttrs; used for the dial intent and for
     * showing the phone button.
     */
    private String mTelphone;
    private MaterialDialog mAgentChooseDialog;
    /**
     * Source of the visitor's first page ("sdk", "weixin", "weibo" or other); it picks the first
     * tab's label and is the default reply target.
     */
    private String mFromType;
    /**
     * Sent as the "to" parameter for non-internal replies; starts as mFromType and becomes "email"
     * when the email tab is chosen.
     */
    private String mReplyTo;

    /**
     * Writes the track id, conversation id and history flag into the bundle; it needs
     * mConversation, which onCreate creates before super.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("track_id", mConversation.getTrack_id());
        outState.putInt("id", mConversation.getId());
        outState.putBoolean("isHistoryConversation", isHistoryConversation);
    }

    /**
     * Everything initView, setListener and processLogic read (mConversation, mFromType,
     * mClientInfoPopManager, mSharePref, mMessageList) is assigned before super.onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mConversationManager = ConversationManager.getInstance();
        mSoundPoolManager = MQSoundPoolManager.getInstance(this);
        // A non-null bundle means recreation; this single flag changes menu setup and draft saving
        // later in the lifecycle.
        isSavedInstanceState = savedInstanceState != null;
        // The "leave_message" extra is required; without it the next line throws a
        // NullPointerException on the null bean.
        mLeaveMessage = (LeaveMessageBean) getIntent().getSerializableExtra("leave_message");
        mFromType = mLeaveMessage.getVisit_info().getFirst_visit_page_source_by_session();
        mReplyTo = mFromType;
        isHistoryConversation = getIntent().getBooleanExtra("isHistoryConversation", false);
        mLeaveMessage.getTrack_id();
        mConversationId = mLeaveMessage.getId();

        // Both paging cursors begin at the leave message's own id, so the first page requests are
        // anchored on this thread.
        mEarlierId = mConversationId;
        mLaterId = mConversationId;

        // The Conversation built from the bean is the object the message loading, client info
        // popup, title and blacklist calls all work on.
        mConversation = new Conversation(mLeaveMessage);

        mSharePref = SharedPref.getInstance();

        mDbUtil = DBUtil.getInstance();
        mLoginAgent = new MAgentRepositoryImpl().getLoginMAgent();

        mMessageList = new ArrayList();
        // The client info popup shares this Conversation instance, so attribute and tag updates
        // made here are visible to it after updateAttrs.
        mClientInfoPopManager = new ClientInfoPopManager(this, mConversation, isHistoryConversation, true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_leave_message);
        mInputBox = getViewById(R.id.leave_msg_input_box);
        mInputEdt = getViewById(R.id.input_et);
        mSendTextBtn = getViewById(R.id.btn_send_text);
        mEmotionBtn = getViewById(R.id.btn_conversation_emotion);
        mVoiceBtn = getViewById(R.id.btn_conversation_voice);
        mCustomKeyboardLayout = getViewById(R.id.editToolbar);
        mSuperRecyclerView = getViewById(R.id.list);

        mEmojiSelectIndicator = getViewById(R.id.btn_conversation_emotion_indicator);
        mEmojiSelectImg = getViewById(R.id.btn_conversation_emotion_img);
        mPhotoSelectIndicator = getViewById(R.id.btn_conversation_photo_indicator);
        mPhotoSelectImg = getViewById(R.id.btn_conversation_photo_img);
        mVoiceSelectIndicator = getViewById(R.id.btn_conversation_voice_indicator);
        mVoiceSelectImg = getViewById(R.id.btn_conversation_voice_img);
        // The rating button is hidden on this screen, although setListener still registers it with
        // onClick.
        getViewById(R.id.btn_conversation_rating).setVisibility(View.GONE);

        mFinishView = getViewById(R.id.view_finish_view);

        mTabSdkTxt = getViewById(R.id.leave_tab_sdk_txt);
        mTabSdkIndicator = getViewById(R.id.leave_tab_sdk_indicator);
        mTabEmailTxt = getViewById(R.id.leave_tab_email_txt);
        mTabEmailIndicator = getViewById(R.id.leave_tab_email_indicator);
        mTabInternalTxt = getViewById(R.id.leave_tab_internal_txt);
        mTabInternalIndicator = getViewById(R.id.leave_tab_internal_indicator);

        // Each of the three tabs gets a third of the screen width; on a 1080 px wide screen each
        // is 360 px wide, with the dimen resource as its height.
        Point size = CommonUtils.getScreenSize();
        float height = getResources().getDimension(R.dimen.leave_tab_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size.x / 3, (int) height);
        mTabEmailLayout = getViewById(R.id.leave_tab_email_layout);
        mTabEmailLayout.setLayoutParams(params);
        mTabSdkLayout = getViewById(R.id.leave_tab_sdk_layout);
        mTabSdkLayout.setLayoutParams(params);
        mTabInternalLayout = getViewById(R.id.leave_tab_internal_layout);
        mTabInternalLayout.setLayoutParams(params);
    }

    @Override
    protected void setListener() {
        // On finger down in the list, all input panels and indicators close and the client popup
        // is dismissed; returning false lets the RecyclerView still handle the scroll.
        mSuperRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCustomKeyboardLayout.closeAllKeyboard();
                    hideAllSelectIndicator();
                    mClientInfoPopManager.dismissClientInfo();
                }
                return false;
            }
        });
        // Retry from the load-failed state: refetches the first page and shows the progress view
        // again.
        mSuperRecyclerView.setmLoadFailedOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMCMessageList();
                mSuperRecyclerView.showProgress();
            }
        });
        mFinishView.setOnClickListener(this);
        mInputEdt.addTextChangedListener(watcher);
        mSendTextBtn.setOnClickListener(this);
        mVoiceBtn.setOnClickListener(this);
        mEmotionBtn.setOnClickListener(this);
        getViewById(R.id.btn_conversation_replies).setOnClickListener(this);
        getViewById(R.id.btn_conversation_photo).setOnClickListener(this);
        getViewById(R.id.btn_conversation_voice).setOnClickListener(this);
        getViewById(R.id.btn_conversation_camera).setOnClickListener(this);
        getViewById(R.id.btn_conversation_rating).setOnClickListener(this);
        getViewById(R.id.leave_tab_email_layout).setOnClickListener(this);
        getViewById(R.id.leave_tab_sdk_layout).setOnClickListener(this);
        getViewById(R.id.leave_tab_internal_layout).setOnClickListener(this);

        // Earlier-page paging is attached only for history conversations; active ones page through
        // pull-to-refresh alone.
        if (isHistoryConversation) {
            mSuperRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Fires when scrolling stops on the last row: with 20 items and
                    // mLastVisibleItem 19, 19 + 1 == 20 starts a request, unless one is running or
                    // the server reported no more.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && mLastVisibleItem + 1 == mConversationMessageAdapter.getItemCount() && !isLoadingEarlierList && !isNoMoreEarlierConversation) {
                        requestEarlierMessageList();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // The cast holds because processLogic installs a LinearLayoutManager on this
                    // list.
                    mLastVisibleItem = ((LinearLayoutManager) mSuperRecyclerView.getRecyclerView().getLayoutManager()).findLastVisibleItemPosition();
                }
            });
        }
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // A closed (history) thread shows the reopen bar in place of the input box;
        // handleOpenLeaveMessage swaps them back.
        if (isHistoryConversation) {
            mFinishView.setVisibility(View.VISIBLE);
            mInputBox.setVisibility(View.GONE);
        } else {
            mFinishView.setVisibility(View.GONE);
            mInputBox.setVisibility(View.VISIBLE);
        }
        // The voice button is made visible only for visitors that ClientInfoUtils classes as SDK
        // or WeiXin clients.
        if (ClientInfoUtils.isSDKClient(mConversation.getVisit_info()) || ClientInfoUtils.isWeiXinClient(mConversation)) {
            mVoiceBtn.setVisibility(View.VISIBLE);
        }

        // Posted so the draft saved under this track id in onDestroy is restored after the view is
        // laid out; emotion codes are turned into images at size 20, and the cursor goes to the
        // end.
        mInputEdt.post(new Runnable() {
            @Override
            public void run() {
                String inputCache = mSharePref.getCustomerInputCache(mConversation.getTrack_id());
                mInputEdt.setText(MQEmotionUtil.getEmotionText(LeaveMessageActivity.this, inputCache, 20));
                mInputEdt.setSelection(mInputEdt.getText().toString().length());
            }
        });
        mInputEdt.setOnTouchListener(this);
        mCustomKeyboardLayout.init(this, mInputEdt, this);
        mSuperRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Sets the first tab's label from the visitor source; any other source hides that tab and
        // selects the internal tab, so replies default to internal notes.
        if ("sdk".equals(mFromType)) {
            mTabSdkTxt.setText(R.string.reply_to_sdk);
        } else if ("weixin".equals(mFromType)) {
            mTabSdkTxt.setText(R.string.reply_to_weixin);
        } else if ("weibo".equals(mFromType)) {
            mTabSdkTxt.setText(R.string.reply_to_weibo);
        } else {
            mTabSdkLayout.setVisibility(View.GONE);
            selectInternalTab();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isShow = true;
    }

    @Override
    public void refreshTheme() {
        super.refreshTheme();
        mClientInfoPopManager.refreshTheme();
    }

    /**
     * Clears the unread count and, when another screen set mReloadMessageList, fetches new
     * messages; the popup's isJumpToAddTag flag is reset on every return.
     */
    @Override
    public void onResume() {
        super.onResume();
        mCustomKeyboardLayout.closeAllKeyboard();
        if (mConversation != null) {
            mConversation.setUnreadCnt(0);
        }
        if (mReloadMessageList) {
            requestUpdateMessage();
        }
        if (mClientInfoPopManager != null) {
            mClientInfoPopManager.isJumpToAddTag = false;
        }
    }

    /**
     * Closes panels, rewrites the last-message summary for media, and stops voice playback before
     * releasing the shared audio player.
     */
    @Override
    public void onStop() {
        super.onStop();
        mConversation.setUnreadCnt(0);
        // Only a thread that received a successful reply during this visit is promoted to the top
        // of the active conversation list.
        if (mHasSendMessage) {
            ConversationManager.getInstance().topActiveConversation(mConversation);
        }
        mCustomKeyboardLayout.closeAllKeyboard();
        hideAllSelectIndicator();
        fixLastMsgContent();
        if (mConversationMessageAdapter != null) {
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
        // The unsent input is stored per track id so processLogic can restore it next time; a
        // recreated instance skips this.
        if (!isSavedInstanceState) {
            mSharePref.setCustomerInputCache(mConversation.getTrack_id(), mInputEdt.getText().toString());
        }
    }

    /**
     * A finished recording becomes a voice message with its duration and local file;
     * sendVoiceMessage then shows it and uploads it before posting the reply.
     */
    @Override
    public void onAudioRecorderFinish(int time, String filePath) {
        MVoiceMessage voiceMessage = new MVoiceMessage();
        voiceMessage.setDuration(time);
        voiceMessage.setLocalPath(filePath);
        sendVoiceMessage(voiceMessage);
    }

    @Override
    public void onAudioRecorderTooShort() {
        ToastUtil.show(R.string.record_record_time_is_short);
    }

    /**
     * Skipped for an empty adapter so it never scrolls to position -1; posted so the scroll runs
     * after the insert has been laid out.
     */
    @Override
    public void scrollContentToBottom() {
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

    /**
     * The photo picker cannot open before the first load finishes, matching the camera and text
     * send guards.
     */
    @Override
    public void chooseFromPhotoPicker() {
        if (!isLoadFinish) {
            ToastUtil.show(R.string.unfinish_load);
        } else {
            startActivityForResult(MQPhotoPickerActivity.newIntent(LeaveMessageActivity.this, null, 6, null, getString(R.string.mq_send)), REQUEST_CODE_PHOTO);
        }
    }

    /**
     * The send button shows a badge with the photo count, e.g. "3" for three photos. When the
     * selection empties, the button goes back to the inactive look only if the text box is also
     * empty.
     */
    @Override
    public void onSelectedPhotosChanged(ArrayList<String> selectedPhotos) {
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

    /**
     * For the panel buttons, the panel's visibility is read before toggling, so an indicator is
     * shown exactly when the panel is about to open; the other two indicators are cleared.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_finish_view:
                handleOpenLeaveMessage();
                break;
            case R.id.btn_send_text:
                handleSendText();
                break;
            case R.id.btn_conversation_emotion:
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
                startActivityForResult(intent, REQUEST_QUICK_REPLY);
                hideAllSelectIndicator();
                break;
            case R.id.btn_conversation_rating:
                handleRequestRating();
                hideAllSelectIndicator();
                break;
            case R.id.phone:
                // Dials the number from the visitor attributes; the startActivity override drops
                // the intent if no dialer can handle it.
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
            default:
                break;
        }
    }

    /**
     * Camera, photo picker, quick reply and tag editor results each arrive here, matched by
     * request code and RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            // Without mounted external storage the camera file is not read; a missing file
            // (capture cancelled inside the camera app) also sends nothing.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            File imageFile = new File(cameraPicPath);
            if (imageFile.exists()) {
                sendImageMessage(cameraPicPath);
            }
        }
        if (requestCode == REQUEST_CODE_PHOTO && resultCode == Activity.RESULT_OK) {
            ArrayList<String> selectedPhotos = MQPhotoPickerActivity.getSelectedImages(data);
            // Each picked image is sent as its own message, uploaded separately.
            for (String photoPath : selectedPhotos) {
                sendImageMessage(photoPath);
            }
        }

        if (requestCode == REQUEST_QUICK_REPLY && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String replyContent = data.getStringExtra("reply_content");
                // A quick reply is appended to whatever is already typed, not substituted for it.
                mInputEdt.append(replyContent);
            }
        }

        // 标签编辑页返回
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The tag editor returns the full tag id list, which replaces the conversation's tags
            // before the popup and title are refreshed.
            ArrayList<Integer> tagArray = data.getIntegerArrayListExtra("tags");
            TagList tagList = new TagList();
            tagList.addAll(tagArray);
            mConversation.setTags(tagList);
            mClientInfoPopManager.updateAttrs();
            mClientInfoPopManager.updateViewpager();
            updateTitle();
        }
    }

    /**
     * Any intent whose string form contains "mailto" or "tel" is first checked against the package
     * manager. If no activity resolves it, the call returns silently instead of throwing
     * ActivityNotFoundException.
     */
    @Override
    public void startActivity(Intent intent) {
        if (intent.toString().contains("mailto") || intent.toString().contains("tel")) {
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
            if (activities == null || activities.size() == 0) {
                return;
            } else {
                super.startActivity(intent);
            }
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * Message loading starts here, not in onCreate, because the phone and more buttons live in
     * this menu's action view. requestAttrs and the blacklist callback change those views, so they
     * must exist first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversation_title, menu);
        // On a recreated instance nothing is set up and false is returned, so the menu is not
        // shown.
        if (!isSavedInstanceState) {
            MenuItem titleItem = menu.findItem(R.id.title);
            View view = titleItem.getActionView();
            mTitleRl = view.findViewById(R.id.title_rl);
            mTitleTv = (TextView) view.findViewById(R.id.title_tv);
            mTitleTv.setVisibility(View.VISIBLE);
            mTitleRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClientInfoPopManager.showClientInfo(mToolbar);
                }
            });
            updateTitle();
            mMoreBtn = view.findViewById(R.id.more);
            mPhoneBtn = view.findViewById(R.id.phone);
            mPhoneBtn.setOnClickListener(this);
            // A closed thread hides the phone button and gets the closed sheet; an open one gets
            // the normal sheet. getBlacklistFromServer may later replace either with a blacklist
            // variant.
            if (isHistoryConversation) {
                mPhoneBtn.setVisibility(View.GONE);
                showClosedlBootSheet();
            } else {
                showNormalBootSheet();
            }

            requestMCMessageList();
            getBlacklistFromServer();
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    /**
     * Shows a two-action popup anchored to the top right of the screen, 12 px in from the edge and
     * just below the toolbar, using the toolbar's on-screen y plus its height.
     */
    private void showMorePopupWindow() {
        final PopupWindow popupWindow = new PopupWindow(this);
        View view = getLayoutInflater().inflate(R.layout.leave_message_popupwindow, null);
        view.findViewById(R.id.mark_solved).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                markSolveLeaveMessage();
            }
        });
        view.findViewById(R.id.forward_agent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                forwardAgent();
            }
        });
        popupWindow.setContentView(view);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        int[] location = new int[2];
        mToolbar.getLocationOnScreen(location);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        int offsetY = location[1] + mToolbar.getHeight();
        popupWindow.showAtLocation(mToolbar, Gravity.TOP | Gravity.RIGHT, 12, offsetY);
    }

    /**
     * The internal tab changes mReplyType only; mReplyTo keeps its last value because
     * sendReplyMessage does not send it for internal notes.
     */
    private void selectInternalTab() {
        mReplyType = REPLY_TYPE_INTERNAL;
        mTabSdkTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabSdkIndicator.setVisibility(View.GONE);
        mTabEmailTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabEmailIndicator.setVisibility(View.GONE);
        mTabInternalTxt.setTextColor(getResources().getColor(R.color.leave_tab_internal_selected));
        mTabInternalIndicator.setVisibility(View.VISIBLE);
        getViewById(R.id.btn_conversation_emotion).setVisibility(View.VISIBLE);
        getViewById(R.id.btn_conversation_photo).setVisibility(View.VISIBLE);
        getViewById(R.id.btn_conversation_voice).setVisibility(View.VISIBLE);
        getViewById(R.id.btn_conversation_camera).setVisibility(View.VISIBLE);
    }

    /**
     * Email replies are text only, so the emotion, photo, voice and camera buttons are hidden
     * while this tab is selected.
     */
    private void selectEmailTab() {
        mReplyType = REPLY_TYPE_REPLY;
        mReplyTo = "email";
        mTabSdkTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabSdkIndicator.setVisibility(View.GONE);
        mTabEmailTxt.setTextColor(getResources().getColor(R.color.leave_tab_email_selected));
        mTabEmailIndicator.setVisibility(View.VISIBLE);
        mTabInternalTxt.setTextColor(getResources().getColor(R.color.leave_tab_normal));
        mTabInternalIndicator.setVisibility(View.GONE);
        getViewById(R.id.btn_conversation_emotion).setVisibility(View.GONE);
        getViewById(R.id.btn_conversation_photo).setVisibility(View.GONE);
        getViewById(R.id.btn_conversation_voice).setVisibility(View.GONE);
        getViewById(R.id.btn_conversation_camera).setVisibility(View.GONE);
    }

    /**
     * Restores the reply target to the visitor's original channel and shows the media buttons
     * again.
     */
    private void selectSdkTab() {
        mReplyType = REPLY_TYPE_REPLY;
        mReplyTo = mFromType;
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

    /**
     * Builds a timestamp-named JPEG path under the picture store directory and asks the camera app
     * to write there. A device without a camera app falls into the catch and gets a toast; a null
     * store path gets the no-SD-card toast.
     */
    private void choosePhotoFromCamera() {
        if (!isLoadFinish) {
            ToastUtil.show(R.string.unfinish_load);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String imgStorePath = CommonUtils.getPicStorePath(this);
            if (imgStorePath != null) {
                File rootDir = new File(imgStorePath);
                // The directory may not exist yet; mkdirs creates the whole chain and does nothing
                // when it is already there.
                rootDir.mkdirs();
                String fileName = System.currentTimeMillis() + ".jpg";
                cameraPicPath = imgStorePath + "/" + fileName;
                File out = new File(cameraPicPath);
                Uri uri = Uri.fromFile(out);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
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

    /**
     * Selected photos take priority: if any are selected they are all sent and the selection is
     * cleared, and typed text stays in the box for a later press.
     */
    private void handleSendText() {
        if (!isLoadFinish) {
            ToastUtil.show(R.string.unfinish_load);
        } else {
            ArrayList<String> selectedPhotos = mCustomKeyboardLayout.getSelectedPhotos();
            if (selectedPhotos.size() > 0) {
                for (String photoPath : selectedPhotos) {
                    sendImageMessage(photoPath);
                }
                mCustomKeyboardLayout.clearSelectedPhotos();
            } else {
                String inputStr = mInputEdt.getText().toString();
                // Whitespace-only input is wiped and not sent.
                if (TextUtils.isEmpty(inputStr.trim())) {
                    mInputEdt.setText("");
                }
                if (!TextUtils.isEmpty(inputStr.trim()) && mInputState == INPUT_STATE_TEXT) {
                    MMessage mcMessage = new MTextMessage();
                    mcMessage.setType(mReplyType);
                    mcMessage.setStatus("sending");
                    // The raw text is sent, not the trimmed copy, so leading and trailing spaces
                    // reach the server.
                    mcMessage.setContent(mInputEdt.getText().toString());
                    // Appended as a "sending" item before the network call so it appears at once;
                    // sendReplyMessage mutates this same object when the server answers.
                    mConversationMessageAdapter.insert(mcMessage, mMessageList.size());
                    scrollContentToBottom();
                    sendReplyMessage(mcMessage);

                    mInputEdt.setText("");
                    changeToTextModel();
                } else if (mInputState == INPUT_STATE_VOICE) {
                    changeToTextModel();
                }
            }
        }

    }

    /**
     * After confirmation, asks the server to send a rating request for this conversation. On
     * success it appends a timestamp item (adapter type 13) built from the returned message id and
     * time to both the adapter and the conversation's list.
     */
    private void handleRequestRating() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.request_rating);
        builder.setPositiveButton(R.string.mq_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMeiqiaApi.requestRating(mConversation.getId())
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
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
                                    Toast.makeText(LeaveMessageActivity.this, R.string.send_rating_request_success, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(LeaveMessageActivity.this, R.string.send_rating_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                dismissLoadingDialog();
                                Toast.makeText(LeaveMessageActivity.this, R.string.send_rating_failed, Toast.LENGTH_SHORT).show();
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
     * Uploads the local image as a multipart "file" part named file.png with an octet-stream type.
     * On success the returned photo key becomes the message content and the photo URL is stored,
     * and the reply is then posted. Upload failure marks the message failed without posting.
     */
    private void uploadImageAndSend(final MImageMessage imageMessage) {
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file.png", RequestBody.create(MediaType.parse("application/octet-stream"), new File(imageMessage.getLocalPath())))
                .build();
        mUploadApi.upload(requestBody)
                .subscribeOn(Schedulers.io())
                .compose(this.<UploadBean>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<UploadBean>() {

                    @Override
                    public void onNext(UploadBean uploadBean) {
                        imageMessage.setContent(uploadBean.photo_key);
                        imageMessage.setPicUrl(uploadBean.photo_url);
                        imageMessage.setStatus("sending");
                        // The reply type is taken when the upload finishes, so the tab selected at
                        // that moment decides it.
                        imageMessage.setType(mReplyType);
                        mConversationMessageAdapter.notifyDataSetChanged();

                        sendReplyMessage(imageMessage);
                    }

                    @Override
                    public void onError(Throwable e) {
                        sendMessageFailed(imageMessage);
                    }
                });

    }

    /**
     * Same flow as the image upload, using a file.amr part. The returned audio key becomes the
     * content that sendReplyMessage later uses to rename the local recording.
     */
    private void uploadVoiceAndSend(final MVoiceMessage voiceMessage) {
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file.amr", RequestBody.create(MediaType.parse("application/octet-stream"), new File(voiceMessage.getLocalPath())))
                .build();
        mUploadApi.upload(requestBody)
                .subscribeOn(Schedulers.io())
                .compose(this.<UploadBean>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<UploadBean>() {

                    @Override
                    public void onNext(UploadBean uploadBean) {
                        voiceMessage.setContent(uploadBean.audio_key);
                        voiceMessage.setVoiceUrl(uploadBean.audio_url);
                        voiceMessage.setStatus("sending");
                        voiceMessage.setType(mReplyType);
                        mConversationMessageAdapter.notifyDataSetChanged();
                        sendReplyMessage(voiceMessage);
                    }

                    @Override
                    public void onError(Throwable e) {
                        sendMessageFailed(voiceMessage);
                    }
                });

    }

    /**
     * Loads the visitor's attributes into visit_info. An "email" attribute reveals the email tab
     * and selects it when the source tab is hidden. A "tel" attribute shows the phone button on
     * open threads. Parse errors are only logged.
     */
    private void requestAttrs() {
        mMeiqiaApi.requestAttrs(mConversation.getTrack_id())
                .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        Logger.d("requestAttrs:" + MeiqiaEngine.toJsonString(o));
                        try {
                            mConversation.getVisit_info().setAttrs(MeiqiaEngine.jsonToHashMap(o));
                            // Both values are cast straight to String, so a non-string value lands
                            // in the catch and the rest of the update is skipped.
                            String email = (String) mConversation.getVisit_info().getAttrs().get("email");
                            if (!TextUtils.isEmpty(email)) {
                                mTabEmailLayout.setVisibility(View.VISIBLE);
                                // The email tab becomes the default only when the source-channel
                                // tab is hidden, which processLogic does for unknown sources;
                                // otherwise the current selection is kept.
                                if (mTabSdkLayout.getVisibility() != View.VISIBLE) {
                                    selectEmailTab();
                                }
                            }
                            mTelphone = (String) mConversation.getVisit_info().getAttrs().get("tel");
                            if (!TextUtils.isEmpty(mTelphone) && !isHistoryConversation) {
                                mPhoneBtn.setVisibility(View.VISIBLE);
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
     * Always refreshes the attributes first. A conversation with cached messages is shown
     * directly; an empty one is fetched from the streams endpoint (include=1, order=0, limit=1,
     * type=later) anchored on this conversation id.
     */
    private void requestMCMessageList() {

        requestAttrs();

        if (mConversation.getMessageList().size() == 0) {
            String path = "conversation/" + mConversation.getTrack_id() + "/streams" + "?" + "conv_id=" + mConversation.getId() + "&include=1&order=0&limit=1&type=later&browser_id=" + mSharePref.getBrowserId();
            mMeiqiaApi.requestMCMessageList("https://eco-api.example/" + path)
                    .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object result) {
                            Logger.d("requestMCMessageList:" + MeiqiaEngine.toJsonString(result));
                            try {
                                JSONObject jsonObject = new JSONObject(MeiqiaEngine.toJsonString(result));
                                mConvIds = JsonUtils.getJsonToIntArray(jsonObject.optJSONArray("conv_ids"));
                                List<Conversation> conversationList = JsonUtils.getConversationListWithMessageFromJsonObj(LeaveMessageActivity.this, mConversation, jsonObject);
                                // Conversations are sorted by creation time; the one whose id
                                // matches this thread supplies its message list and its newest
                                // message becomes the last-message summary.
                                sortConversation(conversationList);
                                for (Conversation conversation : conversationList) {
                                    if (mConversation.getId() == conversation.getId()) {
                                        mConversation.setMessageList(conversation.getMessageList());
                                        if (conversation.getMessageList().size() > 0) {
                                            MMessage mcMessage = conversation.getMessageList().get(conversation.getMessageList().size() - 1);
                                            mConversation.setLast_msg_content(mcMessage.getContent());
                                            mConversation.setLast_msg_created_on(mcMessage.created_on);
                                        }
                                    }
                                }
                                // Both cursors restart at this conversation id so later and
                                // earlier paging move outward from the thread that was opened.
                                mLaterId = mConversation.getId();
                                mEarlierId = mConversation.getId();
                                firstLoadMessageList(conversationList);
                            } catch (Exception e) {
                                Logger.e(e.getMessage() + " " + e.getClass().getSimpleName());
                                // A parse error and a network error both switch the list to its
                                // load-failed view, whose click handler retries this method.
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

    /**
     * Runs only when messages are already shown. It fetches the same first page and merges
     * messages that mMessageList does not yet contain, judged by MMessage.equals. The merged list
     * is sorted by created_on, deduped and given fresh time separators.
     */
    private void requestUpdateMessage() {
        if (mMessageList.size() != 0) {
            String path = "conversation/" + mConversation.getTrack_id() + "/streams" + "?" + "conv_id=" + mConversation.getId() + "&include=1&order=0&limit=1&type=later&browser_id=" + mSharePref.getBrowserId();
            mMeiqiaApi.requestUpdateMessage("https://eco-api.example/" + path)
                    .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object result) {
                            Logger.d("requestUpdateMessage:" + MeiqiaEngine.toJsonString(result));
                            try {
                                JSONObject jsonObject = new JSONObject(MeiqiaEngine.toJsonString(result));
                                mReloadMessageList = false;
                                mConvIds = JsonUtils.getJsonToIntArray(jsonObject.optJSONArray("conv_ids"));
                                List<Conversation> conversationList = JsonUtils.getConversationListWithMessageFromJsonObj(LeaveMessageActivity.this, mConversation, jsonObject);
                                if (conversationList.size() > 0) {
                                    Conversation newConversation = conversationList.get(0);
                                    List<MMessage> updateMessageList = new ArrayList<>();
                                    // The conversation's own message list is replaced by the
                                    // server copy before the on-screen list is merged.
                                    mConversation.setMessageList(newConversation.getMessageList());
                                    for (MMessage MMessage : newConversation.getMessageList()) {
                                        if (!mMessageList.contains(MMessage)) {
                                            updateMessageList.add(MMessage);
                                        }
                                    }
                                    if (updateMessageList.size() != 0) {
                                        // The newest of the new messages, by response order,
                                        // becomes the summary shown in the conversation list.
                                        MMessage mcMessage = updateMessageList.get(updateMessageList.size() - 1);
                                        mConversation.setLast_msg_content(mcMessage.getContent());
                                        mConversation.setLast_msg_created_on(mcMessage.created_on);
                                        if (mConversationMessageAdapter != null) {
                                            mMessageList.addAll(updateMessageList);
                                            sortMessageList(mMessageList);
                                            cleanDupMessages(mMessageList);
                                            TimeUtils.refreshTimeItem(mMessageList);
                                            mConversationMessageAdapter.notifyDataSetChanged();
                                            if (mMessageList.size() > 0) {
                                                mConversationMessageAdapter.downloadVoiceOnInsert(mMessageList);
                                                mSuperRecyclerView.getRecyclerView().smoothScrollToPosition(mMessageList.size() - 1);
                                            }
                                        } else {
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
     * Pull-to-refresh handler. Up to 5 locally cached conversations later than mLaterId are tried
     * first and inserted at the top. Only when none exist does it ask the server (include=0,
     * order=0, limit=5, type=earlier).
     */
    private void requestLaterConversationList() {
        List<Conversation> conversationList = mConversationManager.getLaterConversationList(mConversation.getTrack_id(), mLaterId, 5);
        if (conversationList.size() > 0) {
            loadMessageList(conversationList, true);
            // After a local page the cursor moves to the first returned conversation, which
            // sortConversation has ordered oldest first.
            mLaterId = conversationList.get(0).getId();
        } else {
            String path = "conversation/" + mConversation.getTrack_id() + "/streams" + "?" + "conv_id=" + mLaterId + "&include=0&order=0&limit=5&type=earlier&browser_id=" + mSharePref.getBrowserId();
            mMeiqiaApi.requestEarlierMessageList("https://eco-api.example/" + path)
                    .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object result) {
                            Logger.d("requestLaterConversationList:" + MeiqiaEngine.toJsonString(result));
                            try {
                                if (result != null) {
                                    JSONObject jsonObject = new JSONObject(MeiqiaEngine.toJsonString(result));
                                    mConvIds = JsonUtils.getJsonToIntArray(jsonObject.optJSONArray("conv_ids"));
                                    if (mConvIds.length > 0) {
                                        // The cursor becomes the smallest returned id; e.g. with
                                        // mLaterId 10 and conv_ids [12, 9, 15] it becomes 9.
                                        mLaterId = getMaxOrMinId(false, mConvIds, mLaterId);
                                    } else {
                                        mSuperRecyclerView.removeRefreshListener();// 已经加载至顶部，需要关闭下拉监听。
                                    }
                                    List<Conversation> conversationList = JsonUtils.getConversationListWithMessageFromJsonObj(LeaveMessageActivity.this, mConversation, jsonObject);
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
                            // On a network error the top row is redrawn, which clears the refresh
                            // state shown there.
                            mConversationMessageAdapter.notifyItemChanged(0);
                        }
                    });
        }
    }

    /**
     * Scroll-to-end handler for history threads. Up to 5 locally cached conversations earlier than
     * mEarlierId are appended at the bottom; otherwise the server is asked with order=1 and
     * type=later.
     */
    private void requestEarlierMessageList() {
        isLoadingEarlierList = true;
        List<Conversation> conversationList = mConversationManager.getEarlierConversationList(mConversation.getTrack_id(), mEarlierId, 5);
        if (conversationList.size() > 0) {
            loadMessageList(conversationList, false);
            mEarlierId = conversationList.get(conversationList.size() - 1).getId();
            isLoadingEarlierList = false;
        } else {
            String path = "conversation/" + mConversation.getTrack_id() + "/streams" + "?" + "conv_id=" + mEarlierId + "&include=0&order=1&limit=5&type=later&browser_id=" + mSharePref.getBrowserId();
            mMeiqiaApi.requestEarlierMessageList("https://eco-api.example/" + path)
                    .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object result) {
                            Logger.d("requestEarlierMessageList:" + MeiqiaEngine.toJsonString(result));
                            if (result != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(MeiqiaEngine.toJsonString(result));
                                    mConvIds = JsonUtils.getJsonToIntArray(jsonObject.optJSONArray("conv_ids"));
                                    final List<Conversation> conversationList = JsonUtils.getConversationListWithMessageFromJsonObj(LeaveMessageActivity.this, mConversation, jsonObject);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mConvIds.length > 0) {
                                                // The cursor becomes the largest returned id; e.g.
                                                // with mEarlierId 10 and conv_ids [7, 11, 4] it
                                                // becomes 11.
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
                            // The loading flag is cleared whether or not the response was null or
                            // failed to parse, so a later scroll can retry.
                            isLoadingEarlierList = false;
                        }
                    }, new Action1<Throwable>() {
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
     * Linear scan that returns the largest (isMax) or smallest value of convIds and id together.
     * An empty array returns id unchanged; e.g. (false, [12, 9, 15], 10) gives 9.
     */
    private int getMaxOrMinId(boolean isMax, int[] convIds, int id) {
        if (isMax) {
            for (int convId : convIds) {
                if (id < convId) {
                    id = convId;
                }
            }
        } else {
            for (int convId : convIds) {
                if (id > convId) {
                    id = convId;
                }
            }
        }
        return id;
    }

    /**
     * Creates the adapter on first use over mMessageList. It then sorts the conversations oldest
     * first, registers each with ConversationManager, and flattens their messages into one batch.
     */
    private void loadMessageList(List<Conversation> conversationList, boolean isAddTop) {
        if (mConversationMessageAdapter == null) {
            mConversationMessageAdapter = new ConversationAdapter(LeaveMessageActivity.this, mMessageList, mSuperRecyclerView.getRecyclerView(), this);
            mSuperRecyclerView.setAdapter(mConversationMessageAdapter);
        }
        sortConversation(conversationList);
        List<MMessage> insertMessageList = new ArrayList<>();
        for (Conversation loadConversation : conversationList) {
            mConversationManager.addOrUpdateClient(loadConversation);
            insertMessageList.addAll(loadConversation.getMessageList());
        }
        // Duplicates are removed within the new batch only; messages already on screen are not
        // compared here.
        cleanDupMessages(insertMessageList);
        // Time separator items are computed for the batch before it is handed to the adapter, top
        // for later pages and bottom for earlier ones.
        TimeUtils.refreshTimeItem(insertMessageList);

        if (isAddTop) {
            mConversationMessageAdapter.insertToTop(insertMessageList);
        } else {
            mConversationMessageAdapter.insertToBottom(insertMessageList);
        }
        Logger.d("");
    }

    /**
     * The first page goes in through the same path; pull-to-refresh is then enabled, and
     * isLoadFinish is set last, after the list is scrolled to the newest message.
     */
    private void firstLoadMessageList(List<Conversation> conversationList) {
        loadMessageList(conversationList, true);
        mSuperRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestLaterConversationList();
            }
        });
        mSuperRecyclerView.setRefreshingColorResources(R.color.primary_dark_material_light, R.color.primary_dark_material_light, R.color.primary_dark_material_light, R.color.primary_dark_material_light);
        scrollContentToBottom();
        isLoadFinish = true;
    }

    /**
     * Keeps the first occurrence of each message in its original order, using MMessage equals and
     * hashCode; e.g. [a, b, a, c] becomes [a, b, c]. The list is rewritten in place so references
     * held elsewhere, such as the adapter's list, stay valid.
     */
    private void cleanDupMessages(List<MMessage> messageList) {
        Set<MMessage> set = new HashSet<>();
        List<MMessage> newList = new ArrayList<>();
        Iterator<MMessage> iter = messageList.iterator();
        MMessage element;
        while (iter.hasNext()) {
            element = iter.next();
            if (set.add(element))
                newList.add(element);
        }
        messageList.clear();
        messageList.addAll(newList);
    }

    /**
     * Orders conversations by created_on parsed as a long, ascending; "100" before "250". A
     * non-numeric value throws NumberFormatException and stops the sort.
     */
    public static class SortConversationClass implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            long before = Long.parseLong(((Conversation) o1).getCreated_on());
            long after = Long.parseLong(((Conversation) o2).getCreated_on());
            return before < after ? -1 : (before == after ? 0 : 1);
        }
    }

    private void sortConversation(List<Conversation> conversationList) {
        SortConversationClass sortClass = new SortConversationClass();
        Collections.sort(conversationList, sortClass);
    }

    /**
     * Same ascending created_on order for messages; Collections.sort is stable, so messages with
     * equal timestamps keep their existing relative order.
     */
    public static class SortMessageClass implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            long before = Long.parseLong(((MMessage) o1).getCreated_on());
            long after = Long.parseLong(((MMessage) o2).getCreated_on());
            return before < after ? -1 : (before == after ? 0 : 1);
        }
    }

    private void sortMessageList(List<MMessage> mMessageList) {
        SortMessageClass sortClass = new SortMessageClass();
        Collections.sort(mMessageList, sortClass);
    }

    public void jumpToTagAddActivity() {
        mClientInfoPopManager.jumpToTagAddActivity();
    }

    /**
     * Fetches every agent as a map keyed by id. It drops agents with a deleted_at value and the
     * agent currently assigned to this leave message. The rest are shown in a dialog; choosing one
     * reassigns the message.
     */
    private void requestOnlineAgent() {
        showLoadingDialog(null);
        mMeiqiaApi.requestAllAgent()
                .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        dismissLoadingDialog();
                        Type type = new TypeToken<HashMap<Integer, MAgent>>() {
                        }.getType();
                        Map<Integer, MAgent> onlineAgentMap = GsonUtils.fromJson(object, type);
                        final List<MAgent> onlineAgentList = new ArrayList();
                        for (Map.Entry<Integer, MAgent> agentEntry : onlineAgentMap.entrySet()) {
                            MAgent MAgent = agentEntry.getValue();
                            if (CommonUtils.isEmpty(MAgent.getDeleted_at())) {
                                //排除当前负责该留言的客服
                                if (mLeaveMessage.getAgent_id() != MAgent.getId()) {
                                    onlineAgentList.add(MAgent);
                                }
                            }
                        }
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(LeaveMessageActivity.this);
                        BaseRecyclerAdapter<MAgent> adapter = new BaseRecyclerAdapter<MAgent>(LeaveMessageActivity.this, onlineAgentList) {
                            @Override
                            public int getItemLayoutId(int viewType) {
                                return R.layout.item_online_agent;
                            }

                            @Override
                            public void bindData(RecyclerViewHolder holder, int position, MAgent agent) {
                                holder.getTextView(R.id.agent_name_tv).setText(agent.getRealname());
                                // The dot starts gray and is overwritten: gray for offline, green
                                // for online with status "on_duty", yellow for any other online
                                // status.
                                int imgResId = R.drawable.gray_circle;
                                if (!agent.getIs_online()) {
                                    imgResId = R.drawable.gray_circle;
                                } else if ("on_duty".equals(agent.getStatus())) {
                                    imgResId = R.drawable.green_circle;
                                } else {
                                    imgResId = R.drawable.yellow_circle;
                                }
                                holder.getImageView(R.id.agent_online_state_iv).setBackgroundResource(imgResId);
                            }
                        };
                        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View itemView, int position) {
                                // The position indexes onlineAgentList, the same list the adapter
                                // was built from, so it selects the tapped agent.
                                MAgent MAgent = onlineAgentList.get(position);
                                handleRedirectLeaveMessage(MAgent.getId() + "", MAgent.getRealname());
                                mAgentChooseDialog.dismiss();

                            }
                        });
                        mAgentChooseDialog = builder.adapter(adapter, null).show();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        dismissLoadingDialog();
                    }
                });
    }

    /**
     * Reassigns the leave message by sending the agent id (parsed back from the string) as
     * "agent_id". On success it toasts the agent's name and leaves the screen; errors are only
     * logged.
     */
    private void handleRedirectLeaveMessage(final String agentId, final String name) {
        mMeiqiaApi.changeLeaveMessageStatus(mLeaveMessage.getId(), new ApiParams("agent_id", Integer.parseInt(agentId)))
                .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        ToastUtil.show(getResources().getString(R.string.redirect_suc) + " " + name);
                        onBackPressed();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.e(throwable.getMessage());
                    }
                });
    }

    /**
     * Sets the leave message status to "closed"; on success it toasts and leaves the screen.
     * Errors are only logged, with no message to the agent.
     */
    private void handleCloseLeaveMessage() {
        mMeiqiaApi.changeLeaveMessageStatus(mLeaveMessage.getId(), new ApiParams("status", "closed"))
                .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        ToastUtil.show(getResources().getString(R.string.success_opt));
                        onBackPressed();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.e(throwable.getMessage());
                    }
                });
    }

    /**
     * Reopens a closed thread. On success the reopen bar is hidden, and then either the blacklist
     * sheet applies with the input left hidden, or the input, more button, phone button (if a
     * number is known) and normal sheet are shown.
     */
    private void handleOpenLeaveMessage() {
        mMeiqiaApi.changeLeaveMessageStatus(mLeaveMessage.getId(), new ApiParams("status", "open"))
                .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        mFinishView.setVisibility(View.GONE);
                        if (isInBlackList) {
                            showBlackBootSheet();
                        } else {
                            if (!TextUtils.isEmpty(mTelphone)) {
                                mPhoneBtn.setVisibility(View.VISIBLE);
                            }
                            mInputBox.setVisibility(View.VISIBLE);
                            mMoreBtn.setVisibility(View.VISIBLE);
                            showNormalBootSheet();
                        }
                        isHistoryConversation = false;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.e(throwable.getMessage());
                    }
                });
    }

    /**
     * Rewrites the conversation's last-message summary to a bracketed label when the newest
     * message is audio, file or photo. Other content types keep the summary set earlier.
     */
    private void fixLastMsgContent() {
        if (mMessageList.size() > 0) {
            MMessage mMessage = mMessageList.get(mMessageList.size() - 1);
            String contentType = mMessage.getContent_type();
            if (!TextUtils.isEmpty(contentType)) {
                switch (contentType) {
                    case "audio":
                        mConversation.setLast_msg_content("[语音]");
                        break;
                    case "file":
                        mConversation.setLast_msg_content("[文件]");
                        break;
                    case "photo":
                        mConversation.setLast_msg_content("[图片]");
                        break;
                }
            }
        }
    }

    /**
     * Incoming visitor messages are appended only when the adapter exists, the track id matches
     * this thread and the message is not already listed; anything else is ignored here.
     */
    public void onEventMainThread(final MMessage newMessage) {// 对方发来的消息
        if (mConversationMessageAdapter != null && newMessage.getTrack_id().equals(mConversation.getTrack_id()) && !mMessageList.contains(newMessage)) {
            mConversation.setUnreadCnt(0);
            mConversationMessageAdapter.insert(newMessage, mMessageList.size());
            mSuperRecyclerView.getRecyclerView().scrollToPosition(mMessageList.size() - 1);
            LogUtils.d(TAG, "onEvent newMessage " + newMessage.getContent());
        }
    }

    /**
     * Attribute changes from other screens refresh the client popup and the toolbar title.
     */
    public void onEventMainThread(String eventStr) {
        switch (eventStr) {
            case "event_update_conversation_attr":
                mClientInfoPopManager.updateAttrs();
                mClientInfoPopManager.updateViewpager();
                updateTitle();
                break;
            default:
                break;
        }
    }

    private void updateTitle() {
        // The title view exists only after onCreateOptionsMenu has run, so earlier calls change
        // nothing.
        if (mTitleTv != null) {
            mTitleTv.setText(CommonUtils.generateVisitInfoName(mConversation.getId(), mConversation.getVisit_info()));
        }
    }

    /**
     * Incoming rating messages follow the same filter as text messages, then scroll to the bottom
     * through the posted scroll.
     */
    public void onEventMainThread(final MRatingMessage newMessage) {// 对方发来的消息
        if (mConversationMessageAdapter != null && newMessage.getTrack_id().equals(mConversation.getTrack_id()) && !mMessageList.contains(newMessage)) {
            mConversation.setUnreadCnt(0);
            mConversationMessageAdapter.insert(newMessage, mMessageList.size());
            scrollContentToBottom();
        }
    }

    /**
     * The image is shown at once as a "sending" item (adapter type 4) from its local path; the
     * upload callbacks mutate this same object.
     */
    private void sendImageMessage(String photoPath) {
        final MImageMessage mcMessage = new MImageMessage();
        mcMessage.setAdapterType(4);
        mcMessage.setLocalPath(photoPath);
        mcMessage.setStatus("sending");
        mConversationMessageAdapter.insert(mcMessage, mConversationMessageAdapter.getItemCount());
        mSuperRecyclerView.getRecyclerView().smoothScrollToPosition(mConversationMessageAdapter.getItemCount());
        uploadImageAndSend(mcMessage);
    }

    /**
     * Voice messages use adapter type 6 and the same insert-then-upload order as images.
     */
    private void sendVoiceMessage(MVoiceMessage voiceMessage) {
        voiceMessage.setStatus("sending");
        voiceMessage.setAdapterType(6);
        mConversationMessageAdapter.insert(voiceMessage, mConversationMessageAdapter.getItemCount());
        mSuperRecyclerView.getRecyclerView().smoothScrollToPosition(mConversationMessageAdapter.getItemCount());
        uploadVoiceAndSend(voiceMessage);
    }

    /**
     * Posts a reply to this leave message with content, type and browser_id; content_type and "to"
     * are added only for non-internal replies. onResend also calls it, using the tab selected now.
     */
    public void sendReplyMessage(final MMessage mcMessage) {
        mcMessage.setAgent(mLoginAgent);
        ApiParams apiParams = new ApiParams("content", mcMessage.getContent());
        apiParams.with("type", mReplyType);
        apiParams.with("browser_id", mSharePref.getBrowserId());
        if (!REPLY_TYPE_INTERNAL.equals(mReplyType)) {
            apiParams.with("content_type", mcMessage.getContent_type());
            apiParams.with("to", mReplyTo);
        }
        mMeiqiaApi.sendReplyMessage(mLeaveMessage.getId(), apiParams)
                .compose(LeaveMessageActivity.this.<ReplyResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ReplyResp>() {
                    @Override
                    public void call(ReplyResp result) {
                        try {
                            mHasSendMessage = true;
                            mHasSendMessage = true;
                            mcMessage.setStatus("arrived");
                            mcMessage.setId(result.getId());
                            mcMessage.setCreated_on(result.getCreated_on());
                            // The summary shown in the conversation list depends on the content
                            // type: bracketed labels for media, the text itself otherwise. A null
                            // content type throws inside this try and is caught.
                            switch (mcMessage.getContent_type()) {
                                case "photo":
                                    mConversation.setLast_msg_content("[图片]");
                                    break;
                                case "audio":
                                    MVoiceMessage voiceMessage = (MVoiceMessage) mcMessage;
                                    // The recorded file is renamed using the uploaded audio key,
                                    // and the message keeps the new path.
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
                            // Time separators are recomputed because the message now carries the
                            // server's created_on.
                            TimeUtils.refreshTimeItem(mMessageList);
                            mConversation.setLast_msg_created_on(result.getCreated_on());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mConversationMessageAdapter.notifyDataSetChanged();
                                }
                            });
                            mSoundPoolManager.playSound(R.raw.mq_send_message);
                            mConversation.getMessageList().add(mcMessage);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed reply is still added to the conversation's list and then marked
                        // failed, so it stays visible and can be resent.
                        mConversation.getMessageList().add(mcMessage);
                        sendMessageFailed(mcMessage);
                        // The no-network toast appears 60 dp below the top of the screen only when
                        // the device reports no connection.
                        if (!CommonUtils.isNetWork()) {
                            Toast toast = Toast.makeText(LeaveMessageActivity.this, R.string.no_net, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP, 0, CommonUtils.dip2px(60));
                            toast.show();
                        }
                    }
                });
    }

    /**
     * Marks the message failed on the UI thread and redraws the whole list so its status view
     * updates.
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
     * Tapping the input clears the panel indicators; returning false lets the EditText still take
     * focus and open the soft keyboard.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideAllSelectIndicator();
        return false;
    }

    /**
     * A resend goes through sendReplyMessage unchanged, so the message's stored content and the
     * current reply type are posted again.
     */
    @Override
    public void onResend(MMessage mcMessage) {
        sendReplyMessage(mcMessage);
    }

    /**
     * Download errors are toasted only while this activity is marked as shown.
     */
    @Override
    public void onFileMessageDownloadFailure(MFileMessage fileMessage, int errorCode, String errorMessage) {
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

    /**
     * Each text change moves the send button to its active look when text exists and to its
     * inactive look when empty; the isSendAbleStatus flag makes repeated calls do nothing.
     */
    private TextWatcher watcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, s.toString());
            try {
                if (!TextUtils.isEmpty(s)) {
                    inputting();
                    startSentTextFocusedAnimation();
                } else {
                    startSendTextUnFocusedAnimation();
                }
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
     * Tracks which look the send button has, so each animation runs only on a real change, e.g.
     * typing a second character does not replay it.
     */
    private boolean isSendAbleStatus = false;

    /**
     * Shrinks and fades the send button out over 200 ms, swaps in the grey icon and normal
     * background, then grows it back over 200 ms. On Lollipop and newer its elevation drops to
     * zero.
     */
    private void startSendTextUnFocusedAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSendTextBtn.setElevation(0);
        }
        if (isSendAbleStatus) {
            isSendAbleStatus = false;
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 1, 0);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 1, 0);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 1, 0);
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new AccelerateInterpolator());
            set.setDuration(200);
            set.play(scaleX).with(scaleY).with(alpha);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSendTextBtn.setImageResource(R.drawable.ic_send_icon_grey);
                    mSendTextBtn.setBackgroundResource(R.drawable.send_back_normal);
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 0, 1);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 0, 1);
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 0, 1);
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


    /**
     * Same two-stage animation toward the active look: white icon, pressed background and 3 dp
     * elevation on Lollipop and newer.
     */
    private void startSentTextFocusedAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSendTextBtn.setElevation(CommonUtils.dip2px(3));
        }
        if (!isSendAbleStatus) {
            isSendAbleStatus = true;
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 1, 0);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 1, 0);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 1, 0);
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
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSendTextBtn, "scaleX", 0, 1);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSendTextBtn, "scaleY", 0, 1);
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(mSendTextBtn, "alpha", 0, 1);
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

    /**
     * Returns the input to text mode: shows the EditText, shows the emotion button unless the
     * reply target is email, and closes the voice panel if it is open.
     */
    private void changeToTextModel() {
        mInputState = INPUT_STATE_TEXT;
        if (!mInputEdt.isShown()) {
            mInputEdt.setVisibility(View.VISIBLE);
        }
        if (!mEmotionBtn.isShown() && mReplyTo != "email") {
            mEmotionBtn.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(mInputEdt.getText().toString())) {
        }
        if (mCustomKeyboardLayout.isVoiceKeyboardVisible()) {
            mCustomKeyboardLayout.closeVoiceKeyboard();
        }
    }

    public void inputting() throws JSONException, UnsupportedEncodingException {

    }

    public void showPic(java.lang.String picUrl) {

    }

    private void markSolveLeaveMessage() {

    }

    private void forwardAgent() {

    }

    /**
     * After confirmation, posts track_id, visit_id and conv_id to blacklist the visitor. On
     * success the more button switches to the blacklist sheet matching the closed state and the
     * input box is hidden.
     */
    private void handleAddToBlacklist() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_add_to_blacklist);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiParams apiParams = new ApiParams();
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
                            public void call(BaseResp res) {
                                dismissLoadingDialog();
                                if (res.isSuccess()) {
                                    ToastUtil.show(R.string.add_blacklist_success);
                                    isInBlackList = true;
                                    if (isHistoryConversation) {
                                        showBlackClosedlBootSheet();
                                    } else {
                                        showBlackBootSheet();
                                    }
                                    mInputBox.setVisibility(View.GONE);
                                } else {
                                    ToastUtil.show(R.string.add_blacklist_failed);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                dismissLoadingDialog();
                                Toast.makeText(LeaveMessageActivity.this, R.string.error_net, Toast.LENGTH_SHORT).show();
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
     * After confirmation, removes the visitor by track_id. On success the plain sheet is restored;
     * the input box returns only for an open thread.
     */
    private void handleDeleteFormBlacklist() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_delete_from_blacklist);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiParams apiParams = new ApiParams();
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
                            public void call(BaseResp res) {
                                dismissLoadingDialog();
                                if (res.isSuccess()) {
                                    ToastUtil.show(R.string.remove_blacklist_success);
                                    if (isHistoryConversation) {
                                        showClosedlBootSheet();
                                    } else {
                                        showNormalBootSheet();
                                        mInputBox.setVisibility(View.VISIBLE);
                                    }
                                    isInBlackList = false;
                                } else {
                                    ToastUtil.show(R.string.remove_blacklist_failed);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                dismissLoadingDialog();
                                Toast.makeText(LeaveMessageActivity.this, R.string.error_net, Toast.LENGTH_SHORT).show();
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
     * Fetches the blacklist for this track id and browser. If any entry's track id matches, the
     * thread is marked blacklisted, the more sheet switches to its blacklist variant and the input
     * is hidden.
     */
    private void getBlacklistFromServer() {
        mMeiqiaApi.getBlacklistByTrackId(mConversation.getTrack_id(), mSharePref.getBrowserId())
                .subscribeOn(Schedulers.io())
                .compose(this.<BlacklistResp>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BlacklistResp>() {
                    @Override
                    public void call(BlacklistResp res) {
                        if (res.isSuccess()) {
                            ArrayList<BlackCustomer> blacklist = res.getVisit_blacklist();
                            for (BlackCustomer customer : blacklist) {
                                if (customer.getTrack_id().equals(mConversation.getTrack_id())) {
                                    isInBlackList = true;
                                    if (isHistoryConversation) {
                                        showBlackClosedlBootSheet();
                                    } else {
                                        showBlackBootSheet();
                                    }
                                    mInputBox.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        dismissLoadingDialog();
                        Toast.makeText(LeaveMessageActivity.this, R.string.error_net, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * For closed threads, the more button opens a sheet whose handled item is adding the visitor
     * to the blacklist.
     */
    private void showClosedlBootSheet() {
        mMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sheetRes = R.menu.menu_leave_closed;
                BottomSheet.Builder builder = new BottomSheet.Builder(LeaveMessageActivity.this, R.style.BottomSheet_StyleDialog)
                        .sheet(sheetRes)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.black_list:
                                        handleAddToBlacklist();
                                        break;
                                }
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Closed and blacklisted: the sheet's handled item removes the visitor from the blacklist.
     */
    private void showBlackClosedlBootSheet() {
        mMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sheetRes = R.menu.menu_black_leave_closed;
                BottomSheet.Builder builder = new BottomSheet.Builder(LeaveMessageActivity.this, R.style.BottomSheet_StyleDialog)
                        .sheet(sheetRes)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.black_list:
                                        handleDeleteFormBlacklist();
                                        break;
                                }
                            }
                        });
                builder.show();
            }
        });

    }

    /**
     * Open thread: the sheet offers blacklisting, closing the leave message, or redirecting it to
     * another agent.
     */
    private void showNormalBootSheet() {
        mMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sheetRes = R.menu.menu_leave_more;
                BottomSheet.Builder builder = new BottomSheet.Builder(LeaveMessageActivity.this, R.style.BottomSheet_StyleDialog)
                        .sheet(sheetRes)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.black_list:
                                        handleAddToBlacklist();
                                        break;
                                    case R.id.close:
                                        handleCloseLeaveMessage();
                                        break;
                                    case R.id.redirect:
                                        requestOnlineAgent();
                                        break;
                                }
                            }
                        });
                builder.show();
            }
        });

    }

    /**
     * Open and blacklisted: like the normal sheet, except the blacklist item removes the visitor
     * instead of adding them.
     */
    private void showBlackBootSheet() {
        mMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sheetRes = R.menu.menu_black_leave_more;
                BottomSheet.Builder builder = new BottomSheet.Builder(LeaveMessageActivity.this, R.style.BottomSheet_StyleDialog)
                        .sheet(sheetRes)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.black_list:
                                        handleDeleteFormBlacklist();
                                        break;
                                    case R.id.close:
                                        handleCloseLeaveMessage();
                                        break;
                                    case R.id.redirect:
                                        requestOnlineAgent();
                                        break;
                                }
                            }
                        });
                builder.show();
            }
        });
    }
}
