/*
 * Holds process-wide state for the app: the network engine, the signed-in agent, in-memory caches
 * of agents, groups, accessed agents, ticket categories and visitors, and the timers for visitor
 * invitations. onCreate must run first. It sets up the database, routes image loading through
 * HostInterceptor, restores authorization from SharedPref, registers push and EventBus, and starts
 * MeiQiaService when a signed-in agent is stored. Screens read the state through getInstance().
 * doLogoutLogic resets every cache and timer but keeps the browser id.
 */
package com.meiqia.client;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.huawei.android.pushagent.api.PushManager;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.meiqia.client.constant.PermissonConstatns;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.manager.CustomAttrsManager;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.model.EnterpriseFeatureConfig;
import com.meiqia.client.model.ManualInvationConfig;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.network.HostInterceptor;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.network.UploadApi;
import com.meiqia.client.service.MeiQiaService;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.PermItemRepositoryImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.KickOffActivity;
import com.meiqia.client.ui.eventbus.KickOffEvent;
import com.meiqia.client.utils.SharedPref;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.squareup.picasso.Picasso;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.greenrobot.event.EventBus;
import okhttp3.OkHttpClient;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MQApplication extends Application {

    /**
     * 邀请访客后, 超过 40 秒不再显示在邀请中
     */
    private static final long INVITING_TIME = 40 * 1000;
    /**
     * Passed to MiPushClient.registerPush in onCreate, together with the key below.
     */
    private static final String MI_PUSH_APP_ID = "2882303761517400000";
    private static final String MI_PUSH_APP_KEY = "5601740000000";

    /**
     * Set in onCreate, so it is null until the Application has been created; the last instance
     * created wins.
     */
    private static MQApplication sInstance;
    /**
     * Static and starts as true; doLogoutLogic does not reset it.
     */
    private static boolean sIsOnline = true;

    private MeiqiaEngine mMeiqiaEngine;
    /**
     * Loaded lazily from the database by getLoginAgent; cleared on logout, so the next read asks
     * the database again.
     */
    private MAgent mLoginAgent;
    /**
     * Agents by id in memory only; getAgentById falls back to the database when an id is missing
     * here.
     */
    private HashMap<Long, MAgent> mAllAgent = new HashMap<>();
    private List<AgentGroup> mAgentGroups = new ArrayList<>();
    private List<MAgent> mAccessedAgents = new ArrayList<>();
    private List<TicketCategory> mTicketCategories = new ArrayList<>();
    /**
     * Unlike the lists above, this may be null: setVisitorList stores null as given, and logout
     * sets it to null.
     */
    private List<VisitInfo> mVisitorList;
    private ManualInvationConfig mManualInvationConfig;
    private EnterpriseFeatureConfig mEnterpriseFeatureConfig = new EnterpriseFeatureConfig();
    private List<Activity> mActivities = new ArrayList<>();
    /**
     * Raised on each start and lowered on each stop, so 0 means no activity is in the foreground.
     */
    private int mStartedActivityCount;
    /**
     * Bound to the main looper, so the invitation timers run on the main thread, the same thread
     * that touches mInvitingTimers.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one pending runnable per visitor track id; an entry is removed when its timer fires
     * or is cancelled.
     */
    private HashMap<String, Runnable> mInvitingTimers = new HashMap<>();

    public static MQApplication getInstance() {
        return sInstance;
    }

    public static boolean isOnline() {
        return sIsOnline;
    }

    public static void setIsOnline(boolean isOnline) {
        sIsOnline = isOnline;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Must come before any repository use, since getLoginAgent below reads the database.
        FlowManager.init(this);
        // 图片（验证码、头像、聊天图片）也经主机设置 HostInterceptor 加载
        OkHttpClient imageClient = new OkHttpClient.Builder().addInterceptor(new HostInterceptor()).build();
        // Makes Glide load GlideUrl models through imageClient, so images also go through
        // HostInterceptor.
        Glide.get(this).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(imageClient));
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new OkHttp3Downloader(imageClient)).build());
        } catch (IllegalStateException alreadySet) {
            // 同一进程内再次创建 Application（如测试）时沿用已设置的实例
        }
        mMeiqiaEngine = new MeiqiaEngine();
        SharedPref sharedPref = SharedPref.getInstance();
        // The token may be null when nobody is signed in; doLogoutLogic passes null the same way.
        MeiqiaEngine.initAuthorization(sharedPref.getToken(), sharedPref.getBrowserId());
        MiPushClient.registerPush(this, MI_PUSH_APP_ID, MI_PUSH_APP_KEY);
        registerActivityLifecycleCallbacks(new ActivityTracker());
        // Registration is what lets onEventMainThread receive KickOffEvent on the main thread.
        EventBus.getDefault().register(this);

        if (getLoginAgent() != null) {
            Intent startConnectIntent = new Intent(this, MeiQiaService.class);
            startConnectIntent.setAction("com_meiqia_client_action_start_connect");
            startService(startConnectIntent);
        }
    }

    /**
     * 被踢下线
     */
    public void onEventMainThread(KickOffEvent kickOffEvent) {
        Intent intent = new Intent(this, KickOffActivity.class);
        intent.putExtra("kick_event", kickOffEvent);
        // Required because the activity is started from the Application context, which has no task
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public MeiqiaEngine getMeiqiaEngine() {
        return mMeiqiaEngine;
    }

    public MeiqiaApi getMeiqiaApi() {
        return mMeiqiaEngine.getMeiqiaApi();
    }

    public UploadApi getUploadApi() {
        return mMeiqiaEngine.getUploadApi();
    }

    /**
     * Only a non-null result is cached, so while nobody is signed in every call queries the
     * database again.
     */
    public MAgent getLoginAgent() {
        if (mLoginAgent == null) {
            mLoginAgent = new MAgentRepositoryImpl().getLoginMAgent();
        }
        return mLoginAgent;
    }

    /**
     * The agent comes fresh from agent/info or the socket; it replaces the signed-in agent's record and
     * stays the signed-in one (or the launcher would find none). Once signed out, there is none to replace.
     */
    public void updateLoginAgent(MAgent agent) {
        MAgent loginAgent = new MAgentRepositoryImpl().getLoginMAgent();
        // Ignores an agent that is not the stored signed-in one, or any agent when none is stored;
        // agent itself must not be null.
        if (loginAgent == null || loginAgent.getId() != agent.getId()) {
            return;
        }
        agent.setIsLogin(true);
        // The fresh record gets the stored type, the one field taken from the old record.
        agent.setType(loginAgent.getType());
        mLoginAgent = agent;
        // Persists the replacement, so a later database read of the signed-in agent finds this
        // record.
        new MAgentRepositoryImpl().update(agent);
    }

    public boolean checkPermissionExists(String key) {
        return new PermItemRepositoryImpl().isPermissionExist(key);
    }

    /**
     * 登录客服的权限范围: "all", "self" 或者客服 id 的 JSON 数组
     */
    public boolean isAgentInPermissionRange(long agentId) {
        MAgent loginAgent = getLoginAgent();
        if (loginAgent == null) {
            return false;
        }
        String range = loginAgent.getPrivilege_range();
        if (PermissonConstatns.PRIVILEAGE_RANG_ALL.equals(range)) {
            return true;
        }
        if (TextUtils.isEmpty(range) || PermissonConstatns.PRIVILEAGE_RANG_SELF.equals(range)) {
            return agentId == loginAgent.getId();
        }
        // For example, with range "[3,7]" the value 7 returns true, while 5 falls through to the
        // own-id check. Entries that are not numbers read as 0, and malformed JSON only prints the
        // trace before that same check.
        try {
            JSONArray ids = new JSONArray(range);
            for (int i = 0; i < ids.length(); i++) {
                if (ids.optLong(i) == agentId) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return agentId == loginAgent.getId();
    }

    public MAgent getAgentById(long id) {
        // The memory map is checked first; an agent found in the database is returned but not
        // added to mAllAgent.
        MAgent agent = mAllAgent.get(id);
        if (agent == null) {
            agent = new MAgentRepositoryImpl().getAgentById(id);
        }
        return agent;
    }

    /**
     * Returns the live map, so changes made by callers show up here.
     */
    public HashMap<Long, MAgent> getAllAgent() {
        return mAllAgent;
    }

    public void setAllAgent(HashMap<Long, MAgent> allAgent) {
        // Null becomes an empty map, so getters never return null; the list setters below follow
        // the same rule.
        mAllAgent = allAgent == null ? new HashMap<Long, MAgent>() : allAgent;
    }

    public List<AgentGroup> getAgentGroups() {
        return mAgentGroups;
    }

    public void setAgentGroups(List<AgentGroup> agentGroups) {
        mAgentGroups = agentGroups == null ? new ArrayList<AgentGroup>() : agentGroups;
    }

    /**
     * Linear scan that returns the first group with a matching id, or null.
     */
    public AgentGroup getAgentGroupById(int id) {
        for (AgentGroup group : mAgentGroups) {
            if (group.getId() == id) {
                return group;
            }
        }
        return null;
    }

    public List<MAgent> getAccessedAgents() {
        return mAccessedAgents;
    }

    public void setAccessedAgents(List<MAgent> accessedAgents) {
        mAccessedAgents = accessedAgents == null ? new ArrayList<MAgent>() : accessedAgents;
    }

    /**
     * Builds a new list on each call; it is empty when no accessed agent has that group id.
     */
    public List<MAgent> getAccessedAgentsByGourpId(int groupId) {
        List<MAgent> agents = new ArrayList<>();
        for (MAgent agent : mAccessedAgents) {
            if (agent.getGroup_id() == groupId) {
                agents.add(agent);
            }
        }
        return agents;
    }

    public List<TicketCategory> getTicketCategeories() {
        return mTicketCategories;
    }

    public void setTicketCategeories(List<TicketCategory> ticketCategories) {
        mTicketCategories = ticketCategories == null ? new ArrayList<TicketCategory>() : ticketCategories;
    }

    public TicketCategory getTicketCategeorieById(long id) {
        for (TicketCategory category : mTicketCategories) {
            if (category.getId() == id) {
                return category;
            }
        }
        return null;
    }

    public ManualInvationConfig getManualInvationConfig() {
        return mManualInvationConfig;
    }

    public void setManualInvationConfig(ManualInvationConfig manualInvationConfig) {
        mManualInvationConfig = manualInvationConfig;
    }

    public EnterpriseFeatureConfig getEnterpriseFeatureConfig() {
        return mEnterpriseFeatureConfig;
    }

    /**
     * 请求企业的功能开关
     */
    public void requestFeatureConfig() {
        // The request runs on an io thread and its result arrives on the main thread. The
        // callbacks write to whichever config mEnterpriseFeatureConfig holds when they run, which
        // may be the new one made by a logout in between.
        getMeiqiaApi().requestFeatureConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject features) {
                        // optBoolean reads a missing key as false, so the feature is off unless
                        // the server says otherwise.
                        mEnterpriseFeatureConfig.setConversationSummaryFeatureEnable(features.optBoolean("conversation_summary"));
                        mEnterpriseFeatureConfig.setInitSuc(true);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only the success flag is cleared; the summary flag keeps its earlier
                        // value.
                        mEnterpriseFeatureConfig.setInitSuc(false);
                    }
                });
    }

    public List<VisitInfo> getVisitorList() {
        return mVisitorList;
    }

    public void setVisitorList(List<VisitInfo> visitorList) {
        mVisitorList = visitorList;
    }

    /**
     * 邀请访客后开始计时, 计时结束后刷新访客列表
     */
    public void startInvitingUpdateTimer(String trackId) {
        // Restarting for the same visitor drops the old timer, so each invite gets the full 40 000
        // ms from its latest call.
        cancelInvitingTimerByTrackId(trackId);
        final String finalTrackId = trackId;
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                // The entry is removed before posting, so handlers never find a timer that has
                // already fired.
                mInvitingTimers.remove(finalTrackId);
                EventBus.getDefault().post("visitor_inviting_timer_over");
                EventBus.getDefault().post("visitor_list_update");
            }
        };
        mInvitingTimers.put(trackId, timer);
        mHandler.postDelayed(timer, INVITING_TIME);
    }

    public void cancelInvitingTimerByTrackId(String trackId) {
        Runnable timer = mInvitingTimers.remove(trackId);
        if (timer != null) {
            mHandler.removeCallbacks(timer);
        }
    }

    /**
     * Removes every pending runnable from the handler before clearing the map, so none of them can
     * fire later.
     */
    public void cancleAllInvitingTimer() {
        for (Runnable timer : mInvitingTimers.values()) {
            mHandler.removeCallbacks(timer);
        }
        mInvitingTimers.clear();
    }

    public boolean isAppBackground() {
        return mStartedActivityCount == 0;
    }

    public void finishAllActivity() {
        // Iterates a copy, so removals by the destroy callback do not change the list being
        // walked.
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
    }

    /**
     * 登出: 清除登录凭证和缓存, 保存的账号密码保留
     */
    public void doLogoutLogic() {
        // The browser id is passed on unchanged; only the token is dropped, both here and in
        // SharedPref.
        MeiqiaEngine.initAuthorization(null, SharedPref.getInstance().getBrowserId());
        SharedPref.getInstance().setToken(null);
        mLoginAgent = null;
        mAllAgent = new HashMap<>();
        mAgentGroups = new ArrayList<>();
        mAccessedAgents = new ArrayList<>();
        mTicketCategories = new ArrayList<>();
        mVisitorList = null;
        mManualInvationConfig = null;
        mEnterpriseFeatureConfig = new EnterpriseFeatureConfig();
        // Cancelling the timers keeps stale invitation events from reaching screens after logout.
        cancleAllInvitingTimer();
        ConversationManager.getInstance().clearCversationCache();
        CustomAttrsManager.getInstance().clear();
        new PermItemRepositoryImpl().clearAllPermItems();
    }

    /**
     * 华为推送: 申请 token, 由 HuaWeiReceiver 保存
     */
    public void initHuaweiPush() {
        // The token arrives later through the push callbacks, not as a return value.
        PushManager.requestToken(this);
    }

    /**
     * Registered in onCreate and keeps mActivities and mStartedActivityCount up to date.
     */
    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mActivities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: A starts (1), B starts (2), A stops (1); pressing home stops B (0), and
            // isAppBackground becomes true.
            mStartedActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedActivityCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mActivities.remove(activity);
        }
    }
}
