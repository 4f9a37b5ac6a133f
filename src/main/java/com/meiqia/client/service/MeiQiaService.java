/*
 * Runs as a started Android service that holds the agent's push WebSocket and turns each pushed
 * event into changes to the shared ConversationManager lists, cache refreshes and EventBus posts
 * for the UI. An ACTION_START_CONNECT intent loads the logged-in agent and opens the socket
 * through intSocketJs. The listener's onMessage first acknowledges every event by sending back its
 * id, then dispatches on the action string. Failures and closes go through startReconnect, which
 * queues one MESSAGE_RECONNECT_SOCKET on mHandler, and the handler reopens the socket with a fresh
 * browser id. The flags isSocketOpen, isSocketIniting, isReconnecting, isServiceDestroyed and the
 * static isManualCloseSocket decide whether a connect or reconnect may start.
 */
package com.meiqia.client.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.constant.Constants;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.manager.CustomAttrsManager;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.AcceptEvent;
import com.meiqia.client.model.ConversationEndEvent;
import com.meiqia.client.model.InvitingEvent;
import com.meiqia.client.model.MMessage;
import com.meiqia.client.model.MRatingMessage;
import com.meiqia.client.model.MVoiceMessage;
import com.meiqia.client.model.OfflineEvent;
import com.meiqia.client.model.RejectEvent;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.model.event.UpdateCustomField;
import com.meiqia.client.model.event.VisitBlackEvent;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.network.UploadApi;
import com.meiqia.client.network.model.AgentClientTagsResp;
import com.meiqia.client.network.model.AgentPermsResp;
import com.meiqia.client.network.model.EnterprisePermsResp;
import com.meiqia.client.network.parser.AgentPermsParser;
import com.meiqia.client.network.parser.MAgentParser;
import com.meiqia.client.service.llog.LLog;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.PermItemRepositoryImpl;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.model.PermItem;
import com.meiqia.client.ui.eventbus.EventAgentUpdate;
import com.meiqia.client.ui.eventbus.KickOffEvent;
import com.meiqia.client.ui.eventbus.PermissionUpdate;
import com.meiqia.client.ui.eventbus.SocketOpenEvent;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.GsonUtils;
import com.meiqia.client.utils.JsonUtils;
import com.meiqia.client.utils.LogUtils;
import com.meiqia.client.utils.MQSoundPoolManager;
import com.meiqia.client.utils.MainThreadImpl;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.StorageUtil;
import com.meiqia.meiqiasdk.util.MQAudioRecorderManager;
import com.orhanobut.logger.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MeiQiaService extends Service {
    private static final String TAG = MeiQiaService.class.getSimpleName();
    /**
     * Intent actions read by onStartCommand: the first opens the socket, the second closes it but
     * still allows the automatic reconnect, and the third closes it, blocks reconnects and stops
     * the service.
     */
    public static final String ACTION_START_CONNECT = "com_meiqia_client_action_start_connect";
    public static final String ACTION_CLOSE_CONNECT = "com_meiqia_client_action_close_connect";
    public static final String ACTION_MANUAL_CLOSE_CONNECT = "com_meiqia_client_manual_action_close_connect";
    /**
     * The what-code of the delayed reconnect message; onStartCommand and onDestroy use it to drop
     * a pending reconnect.
     */
    private static final int MESSAGE_RECONNECT_SOCKET = 1;
    /**
     * Delay before each reconnect attempt: 3 * 1000 = 3000 ms.
     */
    private static final long RECONNECT_INTERNAL_TIME = 3 * 1000L;
    private Vibrator mVibrator;
    private MQSoundPoolManager mSoundPoolManager;
    private ConversationManager conversationManager;
    private SharedPref sharedPref;
    private WebSocket mWebSocket;
    private OkHttpClient mClient;
    private Handler mHandler;
    /**
     * Agent loaded on ACTION_START_CONNECT. intSocketJs needs it to build the socket URL, and
     * onMessage compares its id with the agents in message, redirect, agent_update and init_conv
     * payloads.
     */
    private MAgent loginAgent;
    /**
     * Pending offline runnables keyed by track_id, so that a later connect or visitor_come event
     * for the same visitor can cancel the delayed removal.
     */
    private Map<String, Runnable> offlineConversationMap;
    /**
     * Set when a connect attempt starts and cleared by onOpen, onFailure or onClosed. Together
     * with isSocketOpen it stops intSocketJs from opening a second socket while one exists.
     */
    private boolean isSocketIniting = false;
    private boolean isSocketOpen;
    /**
     * Volatile because onDestroy writes it on the main thread, while startReconnect reads it from
     * socket callbacks that OkHttp runs on its own threads.
     */
    private volatile boolean isServiceDestroyed;
    /**
     * Static, so it outlives this instance. ACTION_MANUAL_CLOSE_CONNECT sets it, and while it is
     * true onMessage drops events and startReconnect does nothing. In this class only onOpen
     * clears it.
     */
    public static boolean isManualCloseSocket;
    /**
     * True while a reconnect message is queued. startReconnect sets it; the handler, onOpen,
     * onFailure and onClosed clear it.
     */
    private AtomicBoolean isReconnecting = new AtomicBoolean(false);
    private NetReceiver netReceiver;

    private MQApplication mApp;
    private MeiqiaApi mMeiqiaApi;
    private UploadApi mUploadApi;

    // 放重复消息 id 的集合
    private List<String> dupMessageIdList;

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(0, new Notification());

        mHandler = new Handler();
        offlineConversationMap = new HashMap<>();
        dupMessageIdList = new ArrayList<>();
        conversationManager = ConversationManager.getInstance();
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        sharedPref = SharedPref.getInstance();
        Logger.d(" onCreate");
        mSoundPoolManager = MQSoundPoolManager.getInstance(this);
        netReceiver = new NetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver stays registered for the life of the service, and onDestroy unregisters it.
        registerReceiver(netReceiver, intentFilter);
        mApp = (MQApplication) getApplication();
        mMeiqiaApi = mApp.getMeiqiaApi();
        mUploadApi = mApp.getUploadApi();

        // Handler on the main looper, since onCreate runs there, that performs the delayed
        // reconnect. It clears isReconnecting before the attempt, so that a failure in the new
        // attempt can queue another one. It then reopens the socket under a freshly generated
        // browser id.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (MESSAGE_RECONNECT_SOCKET == msg.what) {
                    LLog.d(TAG, "MESSAGE_RECONNECT_SOCKET");
                    isReconnecting.set(false);
                    // 重连 socket
                    String newBrowserId = getNewBrowserId();
                    intSocketJs(newBrowserId);
                }

                return false;
            }
        });


        LLog.init("meiqia");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action falls through to the default return without touching
        // the socket.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (ACTION_START_CONNECT.equals(action)) {
                LLog.d(TAG, ACTION_START_CONNECT);
                // Reloads the logged-in agent from storage on every start. Without an agent there
                // is nothing to authenticate with, so no socket is opened and no agent refresh is
                // made.
                loginAgent = new MAgentRepositoryImpl().getLoginMAgent();
                LLog.d(TAG, ACTION_START_CONNECT);
                if (loginAgent == null) {
                    return super.onStartCommand(intent, flags, startId);
                }
                // Passing null keeps the stored browser id; only the reconnect path supplies a new
                // one.
                intSocketJs(null);
                // Refreshes the agent's own info alongside the connect, so the UI gets the current
                // agent state.
                updateAgentState();

            } else if (ACTION_CLOSE_CONNECT.equals(action)) {
                LLog.d(TAG, ACTION_CLOSE_CONNECT);
                closeSocketJs();

            } else if (ACTION_MANUAL_CLOSE_CONNECT.equals(action)) {
                LLog.d(TAG, ACTION_MANUAL_CLOSE_CONNECT);
                // Set before closing, so the startReconnect run by the close callbacks is blocked.
                // The reconnect already queued is removed as well.
                isManualCloseSocket = true;
                mHandler.removeMessages(MESSAGE_RECONNECT_SOCKET);
                closeSocketJs();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void updateAgentState() {
        // Fetches the agent info on an io thread, parses it with MAgentParser on the main thread
        // and broadcasts it as EventAgentUpdate. Errors are only logged.
        mMeiqiaApi.agentInfo().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        MAgent agent = new MAgentParser().doParse(object);
                        EventBus.getDefault().post(new EventAgentUpdate(agent));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.e(throwable.getMessage());
                    }
                });
    }

    /**
     * Keeps a newest-first window of recent message ids and reports whether the id was already in
     * it. The id is checked before it is inserted at index 0. When the list holds 51 ids, index 50
     * is dropped first, so the list never exceeds 51. Example: "a" arrives on an empty list and
     * gives false, leaving [a]; "a" again gives true, leaving [a, a].
     */
    private boolean isMessageDup(String id) {
        if (dupMessageIdList.size() > 50) {
            dupMessageIdList.remove(50);
        }
        boolean isDup = dupMessageIdList.contains(id);
        dupMessageIdList.add(0, id);
        return isDup;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the socket is closed, so the onClosed or onFailure that follows cannot queue
        // a reconnect after the service is gone.
        isServiceDestroyed = true;
        // Drops any queued reconnect so the handler does not reopen a socket for a destroyed
        // service.
        mHandler.removeMessages(MESSAGE_RECONNECT_SOCKET);
        EventBus.getDefault().unregister(this);
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
        }
        closeSocketJs();
        mSoundPoolManager.release();
        Logger.d(" onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers control the service only through the start intents.
        return null;
    }

    /**
     * 监听网络状态变化，当网络由不可用到可用时响应
     */
    private class NetReceiver extends BroadcastReceiver {

        private boolean isNetAvailable = true;
        /**
         * The first broadcast, which can arrive as soon as the receiver is registered, is ignored,
         * so that startup alone does not trigger a reconnect. Later broadcasts that report an
         * active network try to reconnect and refresh the agent.
         */
        private boolean isFirstReceive = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    isNetAvailable = info.isAvailable();
                    if (!isFirstReceive) {
                        // 非第一次收到网络变化的消息才重连 socket 和强制更新一次 agent 信息
                        startReconnect();
                        updateAgentState();
                    }
                } else {
                    isNetAvailable = false;
                }

                isFirstReceive = false;
            }
        }
    }

    private synchronized void intSocketJs(String newBrowserId) {
        // Returns early when a socket is already open or still connecting. intSocketJs is
        // synchronized with closeSocketJs so the two do not interleave on mWebSocket.
        if (mWebSocket != null && (isSocketOpen || isSocketIniting)) {
            // 已经连接上，不需要初始化了
            return;
        }

        Logger.d("socket intSocketJs");
        LLog.d(TAG, "init scoketjs: loginAgent is null");

        // The client is built once and reused by every reconnect. HostInterceptor runs on every
        // request made through it.
        if (mClient == null) {
            mClient = new OkHttpClient.Builder()
                    .addInterceptor(new com.meiqia.client.network.HostInterceptor())
                    .build();
        }

        // Marks a connect as in progress before the socket is created, so that repeated calls
        // return through the guard above.
        isSocketIniting = true;

        if (loginAgent == null) {
            LLog.e(TAG, "init scoketjs: loginAgent is null");
            LogUtils.e(TAG, "init scoketjs: loginAgent is null");
            return;
        }

        // A non-empty new id is saved first, so the URL below and every later connect use it.
        if (!TextUtils.isEmpty(newBrowserId)) {
            sharedPref.setBrowserId(newBrowserId);
        }

        String token = sharedPref.getToken();
        String browser_id = sharedPref.getBrowserId();
        String utype = "agent";
        String id = loginAgent.getId() + "";
        String ent_id = loginAgent.getEnterprise_id() + "";
        // The query string is plain concatenation of token, browser id, the fixed user type
        // "agent", agent id and enterprise id. For example, agent 7 of enterprise 3 ends with
        // "&utype=agent&id=7&ent_id=3".
        String url = "?token=" + token + "&browser_id=" + browser_id + "&utype=" + utype + "&id=" + id + "&ent_id=" + ent_id;

        Request request = new Request.Builder()
                .addHeader("User-Agent", CommonUtils.getUserAgent())
                .url("wss://push-api-agent.example/pusher/websocket" + url)
                .build();

        try {
            // newWebSocket returns at once and connects in the background. The listener callbacks
            // below run on OkHttp threads, not the main thread.
            mWebSocket = mClient.newWebSocket(request, new WebSocketListener() {

                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    // Announces the connection, clears the connecting and manual-close flags, and
                    // cancels any queued reconnect, because the connection is already up.
                    EventBus.getDefault().post(new SocketOpenEvent());
                    isSocketOpen = true;
                    isSocketIniting = false;
                    isManualCloseSocket = false;
                    LLog.d(TAG, "socket onOpen");
                    // 连上 socket 页面就显示连上了，取消重连
                    isReconnecting.set(false);
                    mHandler.removeMessages(MESSAGE_RECONNECT_SOCKET);
                }

                @Override
                public void onMessage(WebSocket webSocket, String message) {
                    // Events are dropped while a manual close is in effect. Malformed JSON is
                    // printed and ignored, without an acknowledgement.
                    if (TextUtils.isEmpty(message) || isManualCloseSocket) return;
                    JSONObject eventObj;
                    try {
                        eventObj = new JSONObject(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    String action = eventObj.optString("action");
                    String id = eventObj.optString("id");
                    String track_id = eventObj.optString("track_id", "");
                    LLog.d(TAG, "onMessage:" + action);

                    // 回执消息 id
                    mWebSocket.send(id);

                    // Dispatches on the action. Unknown actions are acknowledged above and
                    // otherwise ignored.
                    switch (action) {
                        case "connect":
                            // 取消该客户的下线任务，并标记为在线
                            removeOfflineTask(track_id);
                            break;
                        case "offline":
                            // offline only schedules the removal for 2 seconds later, but
                            // OfflineEvent is posted at once.
                            offlineConversation(track_id);
                            EventBus.getDefault().post(new OfflineEvent(track_id));
                            break;
                        case "end_conv_agent":
                        case "end_conv_client":
                        case "end_conv_timeout":
                            // All three end reasons take the same path, which moves the
                            // conversation to history on the main thread.
                            conversationEndEvent(track_id);
                            break;
                        case "message":
                            // A repeated id is acknowledged again but not processed twice.
                            // Accepted messages are handled on the main thread. Voice messages are
                            // downloaded first, so they reach newMessageReceived with a local file
                            // path when the download works.
                            if (!isMessageDup(id)) {
                                final MMessage mMessage = JsonUtils.getMessageFromJsonObj(eventObj);
                                MainThreadImpl.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mMessage instanceof MVoiceMessage) {
                                            downloadVoice((MVoiceMessage) mMessage);
                                        } else {
                                            newMessageReceived(mMessage);
                                        }
                                    }
                                });
                            }
                            break;
                        // 收到新的会话
                        case "init_conv":
                            Conversation conversation = JsonUtils.jsonToConversation(eventObj.optJSONObject("body"));
                            // A conversation pushed by init_conv is marked online.
                            // newCustomerOnline then files it as the agent's own or a colleague's,
                            // and the AcceptEvent carries its track id.
                            conversation.setIs_client_online(true);
                            newCustomerOnline(conversation);
                            AcceptEvent acceptEvent = new AcceptEvent(conversation.getTrack_id());
                            EventBus.getDefault().post(acceptEvent);
                            break;
                        case "agent_redirect":
                        case "timeout_redirect":
                            JSONObject convInfo = eventObj.optJSONObject("body");
                            int conversation_id = convInfo.optInt("conversation_id");
                            MAgent fromAgent = JsonUtils.getAgentFromJsonObj(convInfo.optJSONObject("from"));
                            MAgent toAgent = JsonUtils.getAgentFromJsonObj(convInfo.optJSONObject("to"));

                            // Three cases by agent id. If the conversation moves away from me, it
                            // leaves the active list and joins the colleague list, and both lists
                            // are force-refreshed. If it moves to me, the full conversation is
                            // fetched from the server. If it moves between two other agents, only
                            // the colleague list changes.
                            if (fromAgent.getId() == loginAgent.getId()) {
                                // 会话从我这里转出，直接删除对话
                                forceRedirect(conversation_id);
                                // 把转出的 conversation 添加到同事接待列表
                                JSONObject bodyObject = eventObj.optJSONObject("body");
                                Conversation colleagueConv = GsonUtils.fromJson(bodyObject.optJSONObject("conversation_body").toString(), Conversation.class);
                                colleagueConv.setIs_client_online(true);
                                ConversationManager.getInstance().addConversationInColleagueConversationList(colleagueConv);
                                EventBus.getDefault().post(Constants.COLLEAGUE_LIST_FORCE_UPDATE);
                                EventBus.getDefault().post("customer_list_update_force");
                            } else if (toAgent.getId() == loginAgent.getId()) {
                                requestNewConversation(conversation_id);
                            } else {
                                // 把其他客服负责的客户，转接给其他客服
                                JSONObject bodyObject = eventObj.optJSONObject("body");
                                Conversation colleagueConv = GsonUtils.fromJson(bodyObject.optJSONObject("conversation_body").toString(), Conversation.class);
                                colleagueConv.setIs_client_online(true);
                                ConversationManager.getInstance().addConversationInColleagueConversationList(colleagueConv);
                                EventBus.getDefault().post(Constants.COLLEAGUE_LIST_FORCE_UPDATE);
                            }
                            break;
                        // 客服状态改变
                        case "agent_update":
                            MAgent agent = JsonUtils.getAgentFromJsonObj(eventObj.optJSONObject("body"));
                            // The agent's own state change is posted as EventAgentUpdate. Every
                            // agent change, including others', reloads the agents list.
                            if (loginAgent.getId() == agent.getId()) {
                                EventAgentUpdate agentUpdate = new EventAgentUpdate(agent);
                                EventBus.getDefault().post(agentUpdate);
                            }
                            EventBus.getDefault().post("agents_list_update");
                            break;
                        case "client_evaluation":
                            handleReceiveRatingMessage(eventObj);
                            break;
                        case "agent_change_name":
                            updateConversationTitle(eventObj);
                            break;
                        case "client_add_tag":
                        case "client_remove_tag":
                            // The action name picks add or remove for the same tag id in the
                            // conversation's tag list.
                            updateConversationTag(eventObj, "client_add_tag".equals(action));
                            break;
                        case "client_tag_update":
                        case "client_tag_delete":
                        case "client_tag_create":
                            // Any change to tag definitions refetches the whole enterprise tag
                            // list instead of patching a single entry.
                            updateTags(eventObj);
                            break;
                        case "agent_change_attr":
                            // agent_change_attr refetches the visitor attributes for this track,
                            // if it has an active conversation.
                            requestAttrs(track_id);
                            break;
                        case "reopen_ticket":
                        case "create_ticket":
                        case "update_category":
                        case "update_ticket":
                            // 处理留言相关
                            EventBus.getDefault().post("leave_message_list_update");
                            break;
                        case "ticket_reply":
                        // Replies and status or redirect changes trigger the same reload of the
                        // leave-message list as ticket creation and updates.
                        case "ticket_inrernal_reply":
                            EventBus.getDefault().post("leave_message_list_update");
                            break;
                        case "ticket_status_change":
                        case "ticket_redirect":
                            EventBus.getDefault().post("leave_message_list_update");
                            break;
                        case "agent_kicked":
                            // agent 被踢了！
                            KickOffEvent kickOffEvent = GsonUtils.fromJson(message, KickOffEvent.class);
                            EventBus.getDefault().post(kickOffEvent);
                            EventBus.getDefault().post("agents_list_update");
                            break;
                        case "visitor_come":
                            // 浏览轨迹来了
                            JSONObject bodyObject = eventObj.optJSONObject("body");
                            // A body that has track_id is a browsing trail and is forwarded as
                            // VisitInfo. Otherwise the event only marks the visitor online again
                            // and cancels any pending offline removal.
                            if (bodyObject.has("track_id")) {
                                VisitInfo visitInfo = GsonUtils.fromJson(bodyObject.toString(), VisitInfo.class);
                                EventBus.getDefault().post(visitInfo);
                            } else {
                                removeOfflineTask(track_id);
                            }
                            break;
                        case "visit_reject_invite":
                            // 拒绝坐席邀请
                            EventBus.getDefault().post(new RejectEvent(track_id));
                            break;
                        case "agent_visit_inviting":
                            // 主动邀请其他坐席接待
                            EventBus.getDefault().post(new InvitingEvent(track_id));
                            break;
                        case "update_perms":
                            // 更新权限
                            getAgentPermissions();
                            break;
                        case "visit_black_add":
                        case "visit_black_del":
                            // One event class serves both blacklist actions; the boolean tells
                            // listeners whether the visitor was added or removed.
                            boolean isBlackAdd=TextUtils.equals(action,"visit_black_add");
                            // 更新黑名单信息
                            EventBus.getDefault().post(new VisitBlackEvent(track_id,isBlackAdd));
                            break;
                        case "agent_change_custom_field":
                            // The server only signals that custom fields changed, so the local
                            // cache is cleared instead of patched.
                            updateCustomFiled();
                            break;
                        case "create_conv_summary":
                            // The history list is checked first, and the break there leaves the
                            // whole switch. Otherwise the active list is scanned, and the inner
                            // break only ends the for loop at the first conversation with a
                            // matching id.
                            int conv_id = eventObj.optInt("conv_id");
                            // 1、如果历史会话列表里面有这个会话，找出进行更新
                            Conversation historyConv = ConversationManager.getInstance().getHistoryConversationByConversationId(conv_id);
                            if (historyConv != null) {
                                historyConv.has_summary = true;
                                EventBus.getDefault().post("event_create_conv_summary");
                                break;
                            }
                            // 2、如果会话列表里面有这个会话，找出进行更新
                            for (Conversation conv : ConversationManager.getInstance().getActiveConversationList()) {
                                if (conv.getId() == conv_id) {
                                    conv.has_summary = true;
                                    EventBus.getDefault().post("event_create_conv_summary");
                                    break;
                                }
                            }
                            break;

                    }
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    LLog.e(TAG, "socket onError:" + t.getMessage());

                    // Clears the socket flags and resets isReconnecting, so that startReconnect is
                    // not blocked by an earlier pending state.
                    isSocketOpen = false;
                    isSocketIniting = false;
                    // 发生错误时，重置重连状态后重新发起重连
                    isReconnecting.set(false);
                    startReconnect();
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // Answers the server's close request with the normal closure code 1000, which
                    // completes the close handshake.
                    webSocket.close(1000, null);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {

                    // Every close sets ConversationManager's reload flag. It then clears the
                    // socket flags and asks for a reconnect. After a manual close or onDestroy,
                    // that request does nothing.
                    ConversationManager.getInstance().setReloadFlag();
                    LLog.d(TAG, "socket onClose:" + code + "- " + reason);

                    isSocketOpen = false;
                    isSocketIniting = false;
                    isReconnecting.set(false);
                    startReconnect();
                }
            });
        } catch (AssertionError error) {
            // Errors thrown while the socket is being created are printed and not rethrown.
            error.printStackTrace();
        } catch (OutOfMemoryError error) {
            // mWebSocket 导致 OOM 了
            error.printStackTrace();
        }
    }

    /**
     * 更新会话标签
     *
     * @param add    添加 还是 删除
     * @param eventObj 推送进来的json对象
     */
    private void updateConversationTag(JSONObject eventObj, boolean add) {
        // Only an active conversation whose body has both color and tag_id is changed. The two
        // refresh events are posted in every case.
        JSONObject bodyObj = eventObj.optJSONObject("body");
        String track_id = eventObj.optString("track_id");
        Conversation conversation = conversationManager.getActiveConversationByTrackId(track_id);
        if (conversation != null && bodyObj != null && bodyObj.has("color") && bodyObj.has("tag_id")) {
            int tag_id = bodyObj.optInt("tag_id");
            if (add) {
                // Adding is idempotent: a tag id already present is not added a second time.
                if (!conversation.getTags().contains(tag_id)) {
                    conversation.getTags().add(tag_id);
                }
            } else {
                // Boxing to Integer selects remove(Object), so the tag value is removed rather
                // than the element at index tag_id.
                conversation.getTags().remove(Integer.valueOf(tag_id));
            }
        }
        EventBus.getDefault().post("customer_list_update");
        EventBus.getDefault().post("event_update_conversation_attr");
    }

    /**
     * 更新企业所有标签
     */
    private void updateTags(JSONObject eventObj) {
        // Replaces TagManager's tag list with a fresh server copy on the main thread, then asks
        // the customer list and the attribute views to redraw.
        mMeiqiaApi.agentClientTags().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<AgentClientTagsResp>() {
                    @Override
                    public void call(AgentClientTagsResp agentClientTagsResp) {
                        TagManager.getInstance(MeiQiaService.this).setTagList(agentClientTagsResp.client_tags);
                        EventBus.getDefault().post("customer_list_update");
                        EventBus.getDefault().post("event_update_conversation_attr");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.e(throwable.getMessage());
                    }
                });
    }

    /**
     * 更新自定义字段，先清除缓存
     */
    private void updateCustomFiled() {
        // Clears CustomAttrsManager's cache before posting UpdateCustomField, so listeners do not
        // read the old fields.
        CustomAttrsManager.getInstance().clear();
        EventBus.getDefault().post(new UpdateCustomField());
    }

    private void requestAttrs(String track_id) {

        // Refetches attributes only for a track with an active conversation. If parsing the result
        // fails, it is logged and the update event is still posted.
        final Conversation activeConversation = ConversationManager.getInstance().getActiveConversationByTrackId(track_id);
        if (activeConversation != null) {
            mMeiqiaApi.requestAttrs(track_id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object result) {
                            Logger.d("requestAttrs:" + MeiqiaEngine.toJsonString(result));
                            try {
                                activeConversation.getVisit_info().setAttrs(MeiqiaEngine.jsonToHashMap(result));
                            } catch (Exception e) {
                                Logger.e("Service requestAttrs error");
                            }
                            EventBus.getDefault().post("event_update_conversation_attr");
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
     * 更新会话标题
     */
    private void updateConversationTitle(JSONObject eventObj) {
        JSONObject bodyObj = eventObj.optJSONObject("body");
        String track_id = eventObj.optString("track_id");
        Conversation conversation = conversationManager.getActiveConversationByTrackId(track_id);
        // The title changes only when the body carries a non-empty name; otherwise nothing is
        // posted.
        if (conversation != null && bodyObj != null && !TextUtils.isEmpty(bodyObj.optString("name"))) {
            String newName = bodyObj.optString("name");
            conversation.getVisit_info().setName(newName);
            EventBus.getDefault().post("customer_list_update");
            EventBus.getDefault().post("event_update_conversation_attr");
        }
    }

    /**
     * 处理评价消息
     */
    private void handleReceiveRatingMessage(JSONObject eventObj) {
        // Builds an MRatingMessage from the event's id, created_on and track_id and the body's
        // content and level. Ratings for a track with no active conversation are dropped.
        // Otherwise the conversation moves to the top, shows "[评价]" as its last content, gains one
        // unread, and plays the same feedback as a new message.
        JSONObject ratingInfo = eventObj.optJSONObject("body");
        MRatingMessage ratingMessage = new MRatingMessage();
        ratingMessage.setId(eventObj.optLong("id"));
        ratingMessage.setCreated_on(eventObj.optString("created_on"));
        ratingMessage.setTrack_id(eventObj.optString("track_id"));
        ratingMessage.setContent(ratingInfo.optString("content"));
        ratingMessage.setLevel(ratingInfo.optInt("level"));
        ConversationManager conversationManager = ConversationManager.getInstance();
        Conversation activeConversation = conversationManager.getActiveConversationByTrackId(ratingMessage.getTrack_id());
        if (activeConversation == null) {
            return;
        }
        conversationManager.topActiveConversation(activeConversation);
        activeConversation.setLast_msg_created_on(ratingMessage.created_on);
        activeConversation.setLast_msg_content("[评价]");
        if ("client".equals(ratingMessage.getFrom_type())) {
            activeConversation.setIs_client_online(true);
        }
        activeConversation.setUnreadCnt(activeConversation.getUnreadCnt() + 1);
        // The rating is appended only when the message list has already been loaded, the same rule
        // newMessageReceived uses.
        if (activeConversation.getMessageList().size() != 0) {
            activeConversation.getMessageList().add(ratingMessage);
        }
        newMessageFeedback();
        EventBus.getDefault().post(ratingMessage);
        EventBus.getDefault().post("customer_list_update");
    }


    /**
     * 当 socket 断开连接用
     */
    private void startReconnect() {
        Logger.d("socket startReconnect: isManualCloseSocket(" + isManualCloseSocket + ") isReconnecting(" + isReconnecting + ") isSocketOpen(" + isSocketOpen + ")");
        LLog.d(TAG, "socket startReconnect: isManualCloseSocket(" + isManualCloseSocket + ") isReconnecting(" + isReconnecting + ") isSocketOpen(" + isSocketOpen + ")");
        // Schedules at most one reconnect at a time. It does nothing while the socket is open,
        // while a reconnect is pending, after a manual close, after the service is destroyed, or
        // when there is no network. The attempt runs 3 seconds later on mHandler.
        if (!isServiceDestroyed && !isSocketOpen && !isReconnecting.get() && !isManualCloseSocket && CommonUtils.isNetWorkAvailable()) {
            // Set before the message is queued; the handler clears it when the attempt starts,
            // about 3000 ms later.
            isReconnecting.set(true);
            mHandler.sendEmptyMessageDelayed(MESSAGE_RECONNECT_SOCKET, RECONNECT_INTERNAL_TIME);
        }
    }

    /**
     * Requests a normal close (1000, "manual"). The socket's onClosed then calls startReconnect.
     * With ACTION_CLOSE_CONNECT neither the manual flag nor isServiceDestroyed is set, so a
     * reconnect is queued if the network is up.
     */
    private synchronized void closeSocketJs() {
        if (mWebSocket != null) {
            mWebSocket.close(1000, "manual");
        }
    }

    private void newCustomerOnline(final Conversation newCustomer) {
        // A conversation assigned to the logged-in agent joins the active list, and the sound and
        // refresh happen only if the add succeeded. Any other conversation goes to the colleague
        // list.
        if (loginAgent.getId() == newCustomer.getAgent_id()) {
            newCustomer.setIs_client_online(true);
            boolean addSuc = conversationManager.addConversationInActiveConversationList(newCustomer);
            if (addSuc) {
                playNewConversationSound();
                EventBus.getDefault().post("customer_list_update");
            }
        } else {
            conversationManager.addConversationInColleagueConversationList(newCustomer);
            EventBus.getDefault().post(Constants.COLLEAGUE_LIST_FORCE_UPDATE);
        }
    }

    private void removeOfflineTask(String track_id) {
        // Removes and cancels the visitor's pending offline runnable, then marks the visitor
        // online in the active and colleague lists. Each list that holds the visitor is refreshed.
        Runnable offlineRunnable = offlineConversationMap.remove(track_id);
        mHandler.removeCallbacks(offlineRunnable);
        Conversation activeConversation = conversationManager.getActiveConversationByTrackId(track_id);
        if (activeConversation != null) {
            activeConversation.setIs_client_online(true);
            EventBus.getDefault().post("customer_list_update");
        }
        Conversation colleagueConversation = conversationManager.getColleagueConversationByTrackId(track_id);
        if (colleagueConversation != null) {
            colleagueConversation.setIs_client_online(true);
            EventBus.getDefault().post(Constants.COLLEAGUE_LIST_FORCE_UPDATE);
        }
    }

    private void offlineConversation(final String track_id) {
        // 2 秒后将他从线上移除
        Runnable offlineRunnable = new Runnable() {
            @Override
            public void run() {
                // The two offline calls report whether the track was in each list, and only the
                // lists that held it are refreshed.
                boolean isExitInList = ConversationManager.getInstance().offlineConversation(track_id);
                if (isExitInList) {
                    EventBus.getDefault().post("customer_list_update");
                }
                boolean isColleagueExitInList = ConversationManager.getInstance().offlineColleagueConversation(track_id);
                if (isColleagueExitInList) {
                    EventBus.getDefault().post(Constants.COLLEAGUE_LIST_FORCE_UPDATE);
                }
            }
        };
        mHandler.postDelayed(offlineRunnable, 2000L);
        offlineConversationMap.put(track_id, offlineRunnable);
    }

    private void conversationEndEvent(final String track_id) {
        //进行切线程操作
        MainThreadImpl.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ConversationEndEvent conversationEndEvent = new ConversationEndEvent();
                conversationEndEvent.setTrack_id(track_id);
                conversationManager.removeFromActiveToHistoryConversationList(track_id);
                conversationManager.removeFromColleagueConversation(track_id);
                conversationManager.removeClient(track_id);
                EventBus.getDefault().post(conversationEndEvent);
            }
        });
    }

    private void newMessageReceived(final MMessage newMessage) {
        Logger.d("newMessageReceived = " + newMessage);

        if (newMessage == null) return;

        MAgent agent = newMessage.getAgent();

        // A message whose agent is the logged-in agent updates the active list. If no active
        // conversation has its track, it falls back to the colleague list.
        if (loginAgent.getId() == agent.getId()) {
            ConversationManager conversationManager = ConversationManager.getInstance();
            Conversation activeConversation = conversationManager.getActiveConversationByTrackId(newMessage.getTrack_id());
            if (activeConversation == null) {
                Log.e("dev", "activeConversation is null return!");
                handleColleagueMessages(newMessage);
                return;
            }
            conversationManager.topActiveConversation(activeConversation);
            activeConversation.setLast_msg_created_on(newMessage.created_on);
            String lasContent = ConversationManager.formatConversationLastContent(newMessage);
            activeConversation.setLast_msg_content(lasContent);
            if ("client".equals(newMessage.getFrom_type())) {
                activeConversation.setIs_client_online(true);
            }

            // rich_text content never counts toward the unread number.
            if (!"rich_text".equals(newMessage.getContent_type())) {
                activeConversation.setUnreadCnt(activeConversation.getUnreadCnt() + 1);
            }

            // Appending only to an already loaded list keeps an unopened conversation empty, so
            // its history is still loaded in full later.
            if (activeConversation.getMessageList().size() != 0) {
                // 历史消息没打开过就不管他
                activeConversation.getMessageList().add(newMessage);
            }

            // No sound or vibration for messages of type "ending" or with rich_text content.
            if (!"ending".equals(newMessage.getType())
                    && !"rich_text".equals(newMessage.getContent_type())) {
                newMessageFeedback();
            }
            EventBus.getDefault().post(newMessage);
            EventBus.getDefault().post("customer_list_update");
        } else {
            //同事们
            handleColleagueMessages(newMessage);
        }
    }

    /**
     * Same bookkeeping as for active conversations, but without sound or vibration. A message
     * whose track has no colleague conversation is dropped.
     */
    private void handleColleagueMessages(final MMessage newMessage) {
            ConversationManager conversationManager = ConversationManager.getInstance();
            Conversation colleagueConversation = conversationManager.getColleagueConversationByTrackId(newMessage.getTrack_id());
            if (colleagueConversation == null) {
                Log.e("dev", "colleagueConversation is null return!");
                return;
            } else {
                conversationManager.topColleagueConversation(colleagueConversation);
                colleagueConversation.setLast_msg_created_on(newMessage.created_on);
                String lasContent = ConversationManager.formatConversationLastContent(newMessage);
                colleagueConversation.setLast_msg_content(lasContent);
                if ("client".equals(newMessage.getFrom_type())) {
                    colleagueConversation.setIs_client_online(true);
                }

                if (!"rich_text".equals(newMessage.getContent_type())) {
                    colleagueConversation.setUnreadCnt(colleagueConversation.getUnreadCnt() + 1);
                }

                if (colleagueConversation.getMessageList().size() != 0) {
                    // 历史消息没打开过就不管他
                    colleagueConversation.getMessageList().add(newMessage);
                }

                EventBus.getDefault().post(newMessage);
                EventBus.getDefault().post(Constants.COLLEAGUE_LIST_FORCE_UPDATE);
            }

    }

    public boolean isReplyMessage(String type) {
        // True only for "reply" or "internal"; type must not be null.
        return type.equals("reply") || type.equals("internal");
    }

    private void requestNewConversation(int conv_id) {
        // Fetches a conversation that was redirected to me and adds it to the active list, playing
        // the sound only if the add succeeded. It is then removed from the colleague list by id,
        // and that list is refreshed either way.
        mMeiqiaApi.requestNewConversation(conv_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Conversation>() {

                    @Override
                    public void call(Conversation conversation) {
                        boolean addSuc = ConversationManager.getInstance().addConversationInActiveConversationList(conversation);
                        if (addSuc) {
                            playNewConversationSound();
                            EventBus.getDefault().post("customer_list_update");
                        }
                        //从同事接待列表移除该会话
                        conversationManager.removeColleagueConversation(conversation.getId());
                        //更新同事接待列表
                        EventBus.getDefault().post(Constants.COLLEAGUE_LIST_FORCE_UPDATE);
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        Logger.e(throwable.getMessage());
                    }
                });
    }

    private void forceRedirect(int conversation_id) {
        // Drops the conversation by id from the active list once it has been redirected to another
        // agent.
        conversationManager.removeActiveConversation(conversation_id);
    }

    private void downloadVoice(final MVoiceMessage voiceMessage) {
        // Downloads the voice file on an io thread and writes it to the cached file for its URL.
        // On the main thread it records the path and delivers the message. If any step fails, the
        // message is still delivered, without a local path being set.
        mUploadApi.asynchronousDownload(voiceMessage.getVoiceUrl())
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<ResponseBody, Observable<File>>() {

                    @Override
                    public Observable<File> call(ResponseBody responseBody) {
                        File voiceFile = MQAudioRecorderManager.getCachedVoiceFileByUrl(mApp, voiceMessage.getVoiceUrl());
                        StorageUtil.writeFile(voiceFile, responseBody.byteStream());
                        return Observable.just(voiceFile);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {

                    @Override
                    public void call(File file) {
                        voiceMessage.setLocalPath(file.getAbsolutePath());
                        if (isReplyMessage(voiceMessage.getType())) {
                            newMessageReceived(voiceMessage);
                        } else {
                            newMessageReceived(voiceMessage);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        newMessageReceived(voiceMessage);
                    }
                });
    }

    /**
     * Five random decimal digits followed by the current time in milliseconds. With a 13-digit
     * timestamp the id is 18 digits, for example "30517" plus the timestamp.
     */
    private String getNewBrowserId() {
        String browser_id = "";
        String s = "" + System.currentTimeMillis();
        Random random = new Random();
        for (int i = 0; i < 5; i++) {
            browser_id += random.nextInt(10);
        }
        return browser_id + s;
    }

    private void newMessageFeedback() {
        // Plays the new-message sound and an 80 ms vibration. Each has its own settings switch,
        // and both happen only while the app is in the foreground.
        if (sharedPref.getNewMessageNotifySwitch() && !MQApplication.getInstance().isAppBackground()) {
            mSoundPoolManager.playSound(R.raw.mq_new_message);
        }
        if (sharedPref.getVibrateSwitch() && !MQApplication.getInstance().isAppBackground()) {
            mVibrator.vibrate(80);
        }
    }

    private void playNewConversationSound() {
        // The new-conversation sound has its own switch and, like message feedback, plays only
        // while the app is in the foreground.
        if (sharedPref.getNewConversationNotifySwitch() && !MQApplication.getInstance().isAppBackground()) {
            mSoundPoolManager.playSound(R.raw.mq_new_chat);
        }
    }

    /**
     * 获取 Agent 的权限信息
     */
    private void getAgentPermissions() {
        // Uses the application's login agent, not the loginAgent field, and skips the request when
        // there is none.
        final MAgent loginAgent = MQApplication.getInstance().getLoginAgent();
        if (loginAgent != null) {
            mMeiqiaApi.getAgentPerms(loginAgent.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object resp) {
                            // Merges the visitor-and-conversation, data-report and
                            // history-conversation permission groups, skipping empty ones, into
                            // one list saved through PermItemRepositoryImpl.
                            AgentPermsResp agentPermsResp = new AgentPermsParser().doParse(resp);
                            EnterprisePermsResp perms = agentPermsResp.getPerms();
                            List<PermItem> allPermItems = new ArrayList<>();
                            if (!CommonUtils.isEmpty(perms.getVisitor_and_conv())) {
                                allPermItems.addAll(perms.getVisitor_and_conv());
                            }
                            if (!CommonUtils.isEmpty(perms.getData_report())) {
                                allPermItems.addAll(perms.getData_report());
                            }
                            if (!CommonUtils.isEmpty(perms.getHistory_conv())) {
                                allPermItems.addAll(perms.getHistory_conv());
                            }
                            // 保存所有 PermItem
                            PermItemRepositoryImpl permItemRepository = new PermItemRepositoryImpl();
                            permItemRepository.saveAllPermItems(allPermItems);

                            // 赋值 Range 并且更新到缓存中
                            loginAgent.setPrivilege_range(agentPermsResp.getRanges());
                            MQApplication.getInstance().updateLoginAgent(loginAgent);
                            SharedPref.getInstance().savePermissionHasChanged(true);
                            EventBus.getDefault().post(new PermissionUpdate());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A failed permission request is only logged; the stored permissions
                            // stay as they were.
                            LogUtils.e("MeiQiaService", "获取权限失败");
                        }
                    });
        }
    }
}
