/*
 * Hosts the agent's main screen: a navigation drawer whose entries swap top-level fragments, a
 * header showing the agent's profile and an online/hidden switch, and the startup requests that
 * fill application-wide caches. processLogic builds the drawer first, because the header views and
 * badges used by every later step belong to it. Only when a login agent is stored does it go on to
 * the network loads, notification routing and update check. onStart re-reads the online flag and
 * registers for EventBus events, which onStop undoes, and onResume schedules an unread-message
 * query that onPause cancels. Logout clears push aliases, tags and stored ids before reopening the
 * login screen.
 */
package com.meiqia.client.ui;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.manager.CustomAttrsManager;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.model.ManualInvationConfig;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.interactor.DownloadInteractor;
import com.meiqia.client.network.model.AgentGroupsResp;
import com.meiqia.client.network.model.AudienceResp;
import com.meiqia.client.network.model.BaseResp;
import com.meiqia.client.network.model.CustomAttrsOrderResp;
import com.meiqia.client.network.model.CustomAttrsResp;
import com.meiqia.client.network.model.TicketCategeoriesResp;
import com.meiqia.client.network.model.UpdateResp;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.repository.MAgentRepository;
import com.meiqia.client.ui.eventbus.EventAgentUpdate;
import com.meiqia.client.ui.eventbus.PermissionUpdate;
import com.meiqia.client.ui.fragment.BaseMainToolbarFragment;
import com.meiqia.client.ui.fragment.FragmentAbout;
import com.meiqia.client.ui.fragment.FragmentAgentInfoModify;
import com.meiqia.client.ui.fragment.FragmentAgentsManager;
import com.meiqia.client.ui.fragment.FragmentConversationList;
import com.meiqia.client.ui.fragment.FragmentEnterpriseReport;
import com.meiqia.client.ui.fragment.FragmentNotification;
import com.meiqia.client.ui.fragment.FragmentPersonalReport;
import com.meiqia.client.ui.fragment.FragmentTicketMain;
import com.meiqia.client.ui.fragment.FragmentVisitor;
import com.meiqia.client.ui.widget.HackyDrawerLayout;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.GsonUtils;
import com.meiqia.client.utils.ImageUtils;
import com.meiqia.client.utils.LogUtils;
import com.meiqia.client.utils.MQFileUtils;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.SimpleSubscriber;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.core.MQManager;
import com.meiqia.core.bean.MQMessage;
import com.meiqia.core.callback.OnGetMessageListCallback;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.ActivityEvent;
import com.umeng.update.UmengUpdateAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MainActivity extends BaseActivity implements Drawer.OnDrawerItemClickListener, EasyPermissions.PermissionCallbacks {
    /**
     * Drawer item identifiers. Selection, badges, updateItem and removeItem all find entries by
     * these values, so each must stay unique within the drawer.
     */
    private static final int IDENTIFIER_CONVERSATION = 0;
    private static final int IDENTIFIER_PERSONAL_INFO = 1;
    private static final int IDENTIFIER_NOTIFICATION = 2;
    private static final int IDENTIFIER_EXIT = 3;
    private static final int IDENTIFIER_HELP = 4;
    private static final int IDENTIFIER_ABOUT = 5;
    private static final int IDENTIFIER_LEAVE_MESSAGE = 6;
    private static final int IDENTIFIER_REPORT = 7;
    private static final int IDENTIFIER_VISITOR = 8;
    private static final int IDENTIFIER_DEVICES = 9;
    private static final int IDENTIFIER_AGENTS = 10;
    /**
     * Tags for the drawer entries that do not load a fragment; onItemClick checks for them before
     * treating a tag as a fragment class name.
     */
    private static final String NAV_EXIT = "nav_exit";
    private static final String NAV_HELP = "nav_help";


    // 权限请求码
    private static final int REQUEST_CODE_PERMISSIONS = 1;

    /**
     * Built once in initDrawer; every header lookup, badge update and toolbar switch goes through
     * it, so none of them may run before processLogic.
     */
    private Drawer drawer;
    /**
     * Drawer position of the last fragment entry clicked, used to put the highlight back after the
     * help entry opens another screen.
     */
    private int preNavPosition;
    /**
     * The top-level fragment currently shown in the container; null until the first drawer click
     * has been handled.
     */
    private BaseMainToolbarFragment currentNavFragment;
    private MAgent loginAgent;
    /**
     * Handler and runnable for the delayed unread query; both are replaced on every onResume, and
     * onPause removes the pending runnable.
     */
    private Handler mGetUnReadHandler;
    private Runnable mGetUnReadRunnable;
    private MAgentRepository mAgentRepository = new MAgentRepositoryImpl();

    @Override
    protected void onResume() {
        super.onResume();
        // Posts a plain string event on each return to the foreground; subscribers that listen for
        // this string refresh their lists.
        EventBus.getDefault().post("customer_list_update");
        LogUtils.d(TAG, "onResume");
        // Schedules a single query 500 ms later rather than a repeating poll.
        getSDKUnreadMessage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The handler is null only if onPause runs before any onResume; removing the callback
        // stops a query that has not started yet.
        if (mGetUnReadHandler != null) {
            mGetUnReadHandler.removeCallbacks(mGetUnReadRunnable);
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // The stored login agent decides everything below, so it is read before the drawer is
        // built, which also depends on it.
        loginAgent = mAgentRepository.getLoginMAgent();
        initDrawer(savedInstanceState);
        initUmeng();
        // Every call in this branch reads loginAgent or the drawer header, so the drawer must
        // already exist and the agent must be present.
        if (loginAgent != null) {
            initHideSwitch();
            updateAccountInfo(loginAgent);
            initPush();
            requestAllAgent();
            requestAgentGroup();
            requestTicketCategories();
            requestCustomAttrAndOrder();
            // Handles the extras of the intent that launched the activity; later intents arrive
            // through onNewIntent.
            handleNotication(getIntent());
            requestUpdateFile();
            MQApplication.getInstance().requestFeatureConfig();
        } else {
            // Without a stored agent only the login screen is started; this activity is not
            // finished here.
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tapped while the activity is alive reaches it here, so it is routed the
        // same way as the launch intent.
        handleNotication(intent);
    }

    /**
     * Routes a notification intent by its "action" extra. "conversation" opens
     * ConversationActivity for the numeric id, sent as a string extra and parsed into the "id"
     * int. "ticket" opens TicketDetailActivity, passing -1 when "ticket_id" is missing. Any other
     * action, including none, does nothing.
     */
    private void handleNotication(Intent intent) {
        String action = intent.getStringExtra("action");
        if ("conversation".equals(action)) {
            String conversationId = intent.getStringExtra("conversation_id");
            Bundle bundle = new Bundle();
            bundle.putInt("id", Integer.parseInt(conversationId));
            bundle.putBoolean("isColleagues", false);
            bundle.putBoolean("isHistoryConversation", false);
            Intent cIntent = new Intent(MainActivity.this, ConversationActivity.class);
            cIntent.putExtras(bundle);
            startActivity(cIntent);
        } else if ("ticket".equals(action)) {
            int ticketId = intent.getIntExtra("ticket_id", -1);
            Intent tIntent = new Intent(this, TicketDetailActivity.class);
            tIntent.putExtra("ticket_id", ticketId);
            startActivity(tIntent);
        }
    }

    private void initUmeng() {
        // Sets the update agent's check-config flag to false, then starts its update check for
        // this activity.
        UmengUpdateAgent.setUpdateCheckConfig(false);
        UmengUpdateAgent.update(this);
    }

    private void initDrawer(Bundle savedInstanceState) {

        DrawerBuilder builder = new DrawerBuilder();
        builder.withActivity(this);
        // Tags on each item hold either a fragment class name or one of the NAV tags; onItemClick
        // relies on this to decide what a click does.
        builder.withDrawerLayout(new HackyDrawerLayout(this));
        builder.withHeader(R.layout.header);
        // Together with the setSelection call at the end, this fires onItemClick for the
        // conversation entry at startup, which loads the first fragment.
        builder.withFireOnInitialOnClick(true);
        builder.withOnDrawerItemClickListener(this);
        builder.withSavedInstance(savedInstanceState);

        // With report permission and a login agent, the drawer gets the enterprise report and
        // always the agents entry. Otherwise it gets the personal report, and the agents entry
        // only with the online-status permission. updateDrawerMenuItemByPermissions later changes
        // the same two entries in place.
        boolean hasReportPermission = MQApplication.getInstance().checkPermissionExists("see_data_report");
        if (loginAgent != null && hasReportPermission) {
            builder.addDrawerItems(
                    new PrimaryDrawerItem().withName(R.string.nav_conversation).withIcon(R.drawable.ic_nav_conversation).withIdentifier(IDENTIFIER_CONVERSATION).withTag(FragmentConversationList.class.getName()),
                    new PrimaryDrawerItem().withName(R.string.mq_visitor).withIcon(R.drawable.ic_visitor).withIdentifier(IDENTIFIER_VISITOR).withTag(FragmentVisitor.class.getName()),
                    new PrimaryDrawerItem().withName(R.string.ticket).withIcon(R.drawable.ic_ticket).withIdentifier(IDENTIFIER_LEAVE_MESSAGE).withTag(FragmentTicketMain.class.getName())
                            .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.bgColorUnRead)),
                    new PrimaryDrawerItem().withName(R.string.mq_enterprise_report).withIcon(R.drawable.ic_report).withIdentifier(IDENTIFIER_REPORT).withTag(FragmentEnterpriseReport.class.getName()),
                    new PrimaryDrawerItem().withName(R.string.nav_personal_info).withIcon(R.drawable.ic_nav_personal_info).withIdentifier(IDENTIFIER_PERSONAL_INFO).withTag(FragmentAgentInfoModify.class.getName()),
                    new PrimaryDrawerItem().withName(R.string.nav_notification).withIcon(R.drawable.ic_nav_notifications).withIdentifier(IDENTIFIER_NOTIFICATION).withTag(FragmentNotification.class.getName()),
                    new PrimaryDrawerItem().withName(R.string.nav_agents).withIcon(R.drawable.ic_nav_agents).withIdentifier(IDENTIFIER_AGENTS).withTag(FragmentAgentsManager.class.getName()),
                    new DividerDrawerItem(),
                    new PrimaryDrawerItem().withName(R.string.nav_exit).withIcon(R.drawable.ic_nav_exit).withIdentifier(IDENTIFIER_EXIT).withTag(NAV_EXIT),
                    new PrimaryDrawerItem().withName(R.string.nav_help).withIcon(R.drawable.ic_nav_help).withIdentifier(IDENTIFIER_HELP).withTag(NAV_HELP)
                            .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.bgColorUnRead)),
                    new PrimaryDrawerItem().withName(R.string.nav_about).withIcon(R.drawable.ic_nav_about).withIdentifier(IDENTIFIER_ABOUT).withTag(FragmentAbout.class.getName()));
        } else {
            builder.addDrawerItems(

                    new PrimaryDrawerItem().withName(R.string.nav_conversation).withIcon(R.drawable.ic_nav_conversation).withIdentifier(IDENTIFIER_CONVERSATION).withTag(FragmentConversationList.class.getName()),
                    new PrimaryDrawerItem().withName(R.string.mq_visitor).withIcon(R.drawable.ic_visitor).withIdentifier(IDENTIFIER_VISITOR).withTag(FragmentVisitor.class.getName()),
                    new PrimaryDrawerItem().withName(R.string.ticket).withIcon(R.drawable.ic_ticket).withIdentifier(IDENTIFIER_LEAVE_MESSAGE).withTag(FragmentTicketMain.class.getName())
                            .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.bgColorUnRead)),
                    new PrimaryDrawerItem().withName(R.string.mq_person_report).withIcon(R.drawable.ic_report).withIdentifier(IDENTIFIER_REPORT).withTag(FragmentPersonalReport.class.getName()),
                    new PrimaryDrawerItem().withName(R.string.nav_personal_info).withIcon(R.drawable.ic_nav_personal_info).withIdentifier(IDENTIFIER_PERSONAL_INFO).withTag(FragmentAgentInfoModify.class.getName()),
                    new PrimaryDrawerItem().withName(R.string.nav_notification).withIcon(R.drawable.ic_nav_notifications).withIdentifier(IDENTIFIER_NOTIFICATION).withTag(FragmentNotification.class.getName())
            );
            // The agents entry is added on its own, between the notification entry and the
            // divider, so the item order matches the other branch when the permission is held.
            boolean permissionExist = MQApplication.getInstance().checkPermissionExists("change_agent_online_status");
            if (permissionExist) {
                builder.addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.nav_agents).withIcon(R.drawable.ic_nav_agents).withIdentifier(IDENTIFIER_AGENTS).withTag(FragmentAgentsManager.class.getName()));
            }

            builder.addDrawerItems(
                    new DividerDrawerItem(),
                    new PrimaryDrawerItem().withName(R.string.nav_exit).withIcon(R.drawable.ic_nav_exit).withIdentifier(IDENTIFIER_EXIT).withTag(NAV_EXIT),
                    new PrimaryDrawerItem().withName(R.string.nav_help).withIcon(R.drawable.ic_nav_help).withIdentifier(IDENTIFIER_HELP).withTag(NAV_HELP)
                            .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.bgColorUnRead)),
                    new PrimaryDrawerItem().withName(R.string.nav_about).withIcon(R.drawable.ic_nav_about).withIdentifier(IDENTIFIER_ABOUT).withTag(FragmentAbout.class.getName()));
        }

        drawer = builder.build();
        // Lets keyboard navigation move through the drawer items.
        drawer.keyboardSupportEnabled(this, true);
        // Passing true fires the click listener, so the conversation list is loaded as the first
        // fragment.
        drawer.setSelection(IDENTIFIER_CONVERSATION, true);
    }

    /**
     * Restores drawer mode on the given toolbar: it becomes the action bar, the drawer toggle is
     * attached with the hamburger indicator, and the drawer can be swiped open again.
     */
    public void changeToHamburgerNavIcon(Toolbar toolbar) {
        // 设置支持 ToolBar
        setSupportActionBar(toolbar);
        // 设置 当前 toolbar
        drawer.setToolbar(this, toolbar, true);
        // 设置 toolbar 为汉堡样式
        drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
        // 解锁抽屉
        drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Switches the given toolbar to a back arrow. The drawer toggle is detached, its indicator is
     * turned off (the toggle may be null, hence the check), the up arrow is enabled, and the
     * drawer is locked closed so it cannot be swiped open.
     */
    public void changeToBackNavIcon(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        drawer.setToolbar(this, null);
        if (drawer.getActionBarDrawerToggle() != null) {
            // 设置 toolbar 为返回样式
            drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 锁定抽屉
        drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

        if (drawerItem != null) {
            String tag = (String) drawerItem.getTag();
            if (NAV_EXIT.equals(tag)) {
                exitLogin();
            } else if (NAV_HELP.equals(tag)) {
                Intent intent = new MQIntentBuilder(this).build();
                startActivity(intent);

                // The help entry has just become selected, so the previous fragment entry is
                // selected again without firing a click, which would otherwise reload that
                // fragment.
                drawer.setSelectionAtPosition(preNavPosition, false);
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Fragments are looked up by tag, so a fragment entry built earlier is reused with
                // its state instead of being created again.
                BaseMainToolbarFragment newFragment = (BaseMainToolbarFragment) fragmentManager.findFragmentByTag(tag);
                // Nothing changes when the clicked entry is already the current fragment. For
                // example, clicking the conversation entry twice finds the same instance and skips
                // the transaction, although the position below is still recorded.
                if ((currentNavFragment == null && newFragment == null) || currentNavFragment != newFragment) {
                    if (newFragment == null) {
                        // The tag is a fragment class name, so the instance can be created by
                        // reflection. It is added with that tag so that later lookups find it.
                        newFragment = (BaseMainToolbarFragment) Fragment.instantiate(this, tag);
                        fragmentTransaction.replace(R.id.fragment_container, newFragment, tag);
                    }
                    // Both show and hide are queued in one transaction and committed together, so
                    // the switch appears as a single step.
                    fragmentTransaction.show(newFragment);
                    if (currentNavFragment != null) {
                        fragmentTransaction.hide(currentNavFragment);
                    }
                    fragmentTransaction.commit();
                    currentNavFragment = newFragment;
                }

                preNavPosition = position;
            }
        }
        return false;
    }

    /**
     * Returns the id as text, or an empty string when no agent is logged in; read again on each
     * call so it reflects logouts.
     */
    private String getAgentId() {
        MAgent agent = mAgentRepository.getLoginMAgent();
        return agent != null ? String.valueOf(agent.getId()) : "";
    }

    /**
     * Pushes a fragment over the current screen with slide animations and a back-stack entry named
     * after its class; the back button pops it before doing anything else.
     */
    public void setFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.push_enter_in, R.anim.push_enter_out, R.anim.push_exit_in, R.anim.push_exit_out);
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // A pop means a fragment from setFragment was on the stack; popping it is the whole
        // response to this back press.
        if (getSupportFragmentManager().popBackStackImmediate()) {

        } else if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (currentNavFragment == null || currentNavFragment instanceof FragmentConversationList) {
            super.onBackPressed();
        } else {
            drawer.setSelection(0);
        }
    }

    /**
     * Styles the header switch and wires it to the server. The track gets a two-state tint, the
     * first colour for unchecked and the second for checked, while the thumb is tinted white. The
     * initial state comes from the agent's status string, where "on_duty" means online.
     */
    private void initHideSwitch() {
        final ProgressBar loadingProgress = (ProgressBar) drawer.getHeader().findViewById(R.id.hide_progress);
        final SwitchCompat switchCompat = (SwitchCompat) drawer.getHeader().findViewById(R.id.hide_switch);
        int[] thumbColors = new int[]{getResources().getColor(R.color.switch_track), getResources().getColor(R.color.switch_thumb)};
        int[][] states = new int[2][];
        states[0] = new int[]{-android.R.attr.state_checked};
        states[1] = new int[]{android.R.attr.state_checked};
        Drawable tintDrawable = ImageUtils.tintDrawable(switchCompat.getThumbDrawable(), getResources().getColor(R.color.white));
        switchCompat.setThumbDrawable(tintDrawable);
        DrawableCompat.setTintList(DrawableCompat.wrap(switchCompat.getTrackDrawable()), new ColorStateList(states, thumbColors));
        updateAgentState(loginAgent.getStatus().equals("on_duty"));
        switchCompat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the switch has already toggled, so isChecked is the
                // state the user is asking for, not the old one.
                requestHideOrOnline(loadingProgress, switchCompat, switchCompat.isChecked());
            }
        });
    }

    /**
     * Brings the header text, the colours, the switch position and the application-wide online
     * flag into line with a single online value.
     */
    private void updateAgentState(boolean isCheck) {
        TextView stateTv = (TextView) drawer.getHeader().findViewById(R.id.hide_switch_tv);
        SwitchCompat switchCompat = (SwitchCompat) drawer.getHeader().findViewById(R.id.hide_switch);
        // 更新客服隐身状态
        final int stateRes = isCheck ? R.string.online_agent_suc : R.string.hide_agent_suc;
        stateTv.setText(stateRes);
        if (isCheck) {
            changeOnlineOfflineStatusColor(R.color.colorPrimary);
        } else {
            changeOnlineOfflineStatusColor(R.color.offline_color);
        }
        // Setting the switch here makes the view follow the state passed in, even when the call
        // comes from a server event rather than a tap.
        switchCompat.setChecked(isCheck);

        // 设置 当前客服是否在线
        MQApplication.setIsOnline(isCheck);
    }

    /**
     * Shows the progress bar, sends the requested status, and on the main thread either records it
     * or undoes the tap. On success the status is saved to preferences and to loginAgent. On
     * failure a toast is chosen by error type and the switch is flipped back to !isChecked before
     * the views are updated.
     */
    private void requestHideOrOnline(final ProgressBar loadingProgress, final SwitchCompat switchCompat, final boolean isChecked) {

        loadingProgress.setVisibility(View.VISIBLE);
        final String status = isChecked ? "on_duty" : "off_duty";
        // The request is tied to the activity's lifetime, so a response arriving after onDestroy
        // never touches the views.
        mMeiqiaApi.setAgentStatus(loginAgent.getId(), new ApiParams("status", isChecked ? "on_duty" : "off_duty")).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                loadingProgress.setVisibility(View.INVISIBLE);
                // 请求成功以后，保存隐身状态
                mSharedPreference.setAgentHindSwitch(isChecked);

                loginAgent.setStatus(status);
                // 请求成功和失败以后更新 view
                updateAgentState(switchCompat.isChecked());
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.d(throwable.getMessage() + " " + throwable.getClass().getName());
                // Any HTTP error status is shown as an authorization failure, an unresolved host
                // as no network, and everything else as a generic network error.
                if (throwable instanceof HttpException) {
                    ToastUtil.show(R.string.authorization_failure_relogin);
                } else if (throwable instanceof UnknownHostException) {
                    ToastUtil.show(R.string.no_net);
                } else {
                    ToastUtil.show(R.string.error_net);
                }
                loadingProgress.setVisibility(View.INVISIBLE);
                switchCompat.setChecked(!isChecked);
                // 请求成功和失败以后更新 view
                updateAgentState(switchCompat.isChecked());
            }
        });


    }

    /**
     * Fetches every agent as a map keyed by id and caches it both in the repository and in the
     * application. There is no observeOn, so the callback and the storage writes run on the io
     * thread. A failure is only logged.
     */
    private void requestAllAgent() {
        mMeiqiaApi.requestAllAgent().compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object resp) {
                Type type = new TypeToken<HashMap<Long, MAgent>>() {
                }.getType();
                HashMap<Long, MAgent> agents = GsonUtils.fromJson(resp, type);
                if (agents != null) {
                    MAgentRepositoryImpl impl = new MAgentRepositoryImpl();
                    impl.saveAllColleagueAgents(agents);

                    // 设置内存中的值
                    MQApplication.getInstance().setAllAgent(agents);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogUtils.e(TAG, "下载所有客服列表失败");
            }
        });
    }

    private void requestAgentGroup() {
        mMeiqiaApi.agentGroups().compose(this.<AgentGroupsResp>bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).subscribe(new Action1<AgentGroupsResp>() {
            @Override
            public void call(AgentGroupsResp resp) {
                List<AgentGroup> agentGroups = resp.getAgent_groups();
                // An empty or null group list is not stored, so cached groups from an earlier load
                // are kept.
                if (!CommonUtils.isEmpty(agentGroups)) {
                    MAgentRepositoryImpl impl = new MAgentRepositoryImpl();
                    impl.saveAgentGroups(agentGroups);

                    // 设置内存中的值
                    MQApplication.getInstance().setAgentGroups(agentGroups);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogUtils.e(TAG, "下载所有客服分组失败");
            }
        });
    }


    /**
     * Reads invitation_config.manual from the enterprise config and builds a ManualInvationConfig
     * with the status, reject type and reject countdown. The new config always replaces the cached
     * one. The change event is posted only when there was no cached config or the two differ by
     * equals; for example, a countdown that goes from 10 to 15 posts the event, while an identical
     * response does not.
     */
    public void requestEnterpriseConfig() {
        mMeiqiaApi.requestEnterpriseConfig()
                .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .subscribe(new SimpleSubscriber<Object>() {
                    @Override
                    public void onNext(Object resp) {
                        // The response is serialized back to JSON text so that org.json can walk
                        // it by key.
                        String json = GsonUtils.toJson(resp);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            ManualInvationConfig config = new ManualInvationConfig();
                            JSONObject manualObject = jsonObject.optJSONObject("invitation_config").optJSONObject("manual");
                            String status = manualObject.optString("status");
                            config.setStatus(status);
                            JSONObject rejectObject = manualObject.optJSONObject("reject");
                            String rejectType = rejectObject.optString("type");
                            config.setRejectType(rejectType);
                            int rejectCountDown = rejectObject.optInt("countdown");
                            config.setRejectCountDown(rejectCountDown);

                            ManualInvationConfig manualInvationConfig = MQApplication.getInstance().getManualInvationConfig();
                            MQApplication.getInstance().setManualInvationConfig(config);
                            // The old config is read before setManualInvationConfig overwrites it;
                            // reversing these two lines would compare the new config with itself.
                            if (manualInvationConfig == null || (manualInvationConfig != null && !manualInvationConfig.equals(config))) {
                                EventBus.getDefault().post("invition_config_chanaged");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Uses the application's login agent, not the field, to get the enterprise id, then stores the
     * returned categories application-wide on the main thread; errors are ignored.
     */
    public void requestTicketCategories() {
        MAgent loginAgent = MQApplication.getInstance().getLoginAgent();
        mMeiqiaApi.getTicketCategories(loginAgent.getEnterprise_id())
                .compose(this.<TicketCategeoriesResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketCategeoriesResp>() {
                    @Override
                    public void call(TicketCategeoriesResp response) {
                        List<TicketCategory> categories = response.getCategories();
                        MQApplication.getInstance().setTicketCategeories(categories);
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    /**
     * Loads the custom attribute definitions and then their display order, in that order. The
     * order request is only made from inside flatMap after the attributes have been parsed and
     * stored, so a failure of the first request means no order is fetched. Both lists go to
     * CustomAttrsManager.
     */
    private void requestCustomAttrAndOrder() {
        final Gson gson = new Gson();
        mMeiqiaApi.requestCustomAttrs()
                .compose(this.<JSONObject>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JSONObject, Observable<JSONObject>>() {
                    @Override
                    public Observable<JSONObject> call(JSONObject result) {
                        JSONArray jsonArray = result.optJSONArray("custom_attrs");
                        List<CustomAttrsResp> customAttrsRespList = new ArrayList<>();
                        // Each array element is converted back to a JSON string and parsed by Gson
                        // into one CustomAttrsResp, keeping the server's order.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            CustomAttrsResp customAttrsResp = gson.fromJson(jsonArray.optString(i), CustomAttrsResp.class);
                            customAttrsRespList.add(customAttrsResp);
                        }
                        CustomAttrsManager.getInstance().setCustomAttrsRespList(customAttrsRespList);

                        // Returning the second request from flatMap chains it onto the first. It
                        // is subscribed on the same io thread, and its result reaches the
                        // main-thread subscriber below.
                        return mMeiqiaApi.requestAttrsOrder();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject result) {
                                JSONArray jsonArray = result.optJSONArray("orders");
                                List<CustomAttrsOrderResp> customAttrsOrderRespList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    CustomAttrsOrderResp customAttrsOrderResp = gson.
                                            fromJson(jsonArray.optString(i), CustomAttrsOrderResp.class);
                                    customAttrsOrderRespList.add(customAttrsOrderResp);
                                }
                                CustomAttrsManager.getInstance().setCustomAttrsOrderRespList(customAttrsOrderRespList);
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.d("", "");
                            }
                        });
    }

    /**
     * Downloads a JSON update description into the app's download folder and parses it as
     * UpdateResp. A dialog is offered only when its versionCode is greater than the installed one;
     * for example, 42 against an installed 41 shows it, and 41 does not. A failed download deletes
     * the partial file.
     */
    public void requestUpdateFile() {
        final DownloadInteractor downloadInteractor = new DownloadInteractor();
        final File downloadFilePath = getDownloadFilePath("android_update_description.json");
        downloadInteractor.downloadFile(downloadFilePath, "https://downloads.example/android_version.txt", new DownloadInteractor.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                String fileString = MQFileUtils.getFileString(file);
                final UpdateResp resp = GsonUtils.fromJson(fileString, UpdateResp.class);
                if (resp != null && resp.getVersionCode() > CommonUtils.getVersionCode()) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(MainActivity.this);
                    builder.title("检测到一个新版本");
                    String versionText = "版本号:" + resp.getVersionName();
                    builder.content(versionText + "\n" + resp.getDescription());
                    builder.positiveText("确定");
                    builder.callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // The description file is no longer needed once the user accepts, so
                            // it is deleted before the package download starts.
                            MQFileUtils.delFile(downloadFilePath.getAbsolutePath());
                            downloadApkFileAndInstall(resp.getPath());
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                        }
                    });
                    // A forced update makes the dialog non-cancelable, so the only way out is the
                    // positive button, which starts the download.
                    builder.cancelable(!resp.isForceUpdate());
                    builder.show();
                }
            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onDownloadFailed() {
                MQFileUtils.delFile(downloadFilePath.getAbsolutePath());
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog running from 0 to 100 and downloads the package to a
     * fixed file name. On success it hands the file to the system package installer as an
     * ACTION_VIEW intent with the package MIME type. On failure it deletes the partial file, and
     * either way the dialog is dismissed.
     */
    private void downloadApkFileAndInstall(String downloadUrl) {
        final MaterialDialog loadingDialog = new MaterialDialog.Builder(MainActivity.this)
                .title("下载新版本中...")
                .content("请稍候")
                .cancelable(false)
                .progress(false, 100, true)
                .show();
        final File downloadFilePath = getDownloadFilePath("client_app_release.apk");
        DownloadInteractor downloadInteractor = new DownloadInteractor();
        downloadInteractor.downloadFile(downloadFilePath, downloadUrl, new DownloadInteractor.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                Intent intent = new Intent();
                // NEW_TASK starts the installer in its own task rather than on top of this
                // activity's stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                startActivity(intent);
                loadingDialog.dismiss();

            }

            @Override
            public void onProgress(int progress) {
                // Progress values from the downloader go straight to the dialog, whose maximum is
                // 100.
                loadingDialog.setProgress(progress);
            }

            @Override
            public void onDownloadFailed() {
                MQFileUtils.delFile(downloadFilePath.getAbsolutePath());

                loadingDialog.dismiss();
            }
        });
    }

    private File getDownloadFilePath(String fileName) {
        // the app's own folder, which other apps can't write; null while storage is unavailable,
        // and then the download fails
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir != null && !dir.exists()) {
            // Creates the folder on first use; when it already exists nothing is done.
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        return file;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The online flag may have changed while the activity was stopped, for example through an
        // agent-update event handled elsewhere, so the header is refreshed from it each time.
        updateAgentState(MQApplication.isOnline());
        // Registration is paired with the unregister in onStop, so events are delivered only while
        // the activity is visible.
        EventBus.getDefault().register(this);

        requestStorageAndRecordPermission();
        // A permission change recorded while the activity was not listening is applied here, and
        // the flag is then cleared so the drawer is not rebuilt again on the next start.
        if (SharedPref.getInstance().hasPermissionChanged()) {
            updateDrawerMenuItemByPermissions();
            SharedPref.getInstance().savePermissionHasChanged(false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    public MAgent getLoginAgent() {
        return loginAgent;
    }

    /**
     * Fills the header's name, email and avatar from the given agent, and copies the avatar onto
     * loginAgent so later reads of the field match what is shown.
     */
    public void updateAccountInfo(MAgent agent) {
        TextView nameTv = (TextView) drawer.getHeader().findViewById(R.id.user_name);
        TextView emailTv = (TextView) drawer.getHeader().findViewById(R.id.user_email);
        ImageView avatarIv = (ImageView) drawer.getHeader().findViewById(R.id.user_avatar_iv);

        nameTv.setText(agent.getRealname());
        emailTv.setText(agent.getEmail());
        Glide.with(this).load(agent.getAvatar()).dontAnimate().into(avatarIv);
        loginAgent.setAvatar(agent.getAvatar());

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Registers the device for push on the "mi" platform, but only when no audience is stored yet.
     * The returned alias is saved as the audience, so later starts skip the request. Logout clears
     * the audience, which makes the next login register again.
     */
    private void initPush() {
        ApiParams apiParams = new ApiParams();
        apiParams.put("platform", "mi");
        if (TextUtils.isEmpty(mSharedPreference.getAudience())) {
            MQApplication.getInstance().getMeiqiaApi().onlinePns(apiParams).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<AudienceResp>() {
                @Override
                public void call(AudienceResp resp) {
                    if (resp.isSuccess()) {
                        SharedPref.getInstance().setAudience(resp.getAlias());
                        Logger.d("initPush suc");
                    } else {
                        Logger.e("initPush fail " + resp.getMessage());
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Logger.e("initPush fail " + throwable.getMessage());
                }
            });
        }
    }

    /**
     * EventBus calls methods with this name on the main thread. An agent update moves the switch
     * to match its status and replaces the application's login agent.
     */
    public void onEventMainThread(EventAgentUpdate agentUpdate) {
        updateAgentState("on_duty".equals(agentUpdate.getmAgent().getStatus()));
        // 更新登录客服
        MQApplication.getInstance().updateLoginAgent(agentUpdate.getmAgent());

    }

    /**
     * Rebuilds the permission-dependent drawer entries as soon as the permission change event
     * arrives.
     */
    public void onEventMainThread(PermissionUpdate permissionUpdate) {
        updateDrawerMenuItemByPermissions();

    }

    /**
     * Keeps the drawer in line with the current permissions. The report entry keeps identifier
     * IDENTIFIER_REPORT and is replaced in place by the enterprise or personal version. The agents
     * entry is always removed first and then, when the online-status permission is held, inserted
     * again at drawer position 7, so at most one agents entry exists.
     */
    private void updateDrawerMenuItemByPermissions() {
        boolean hasReportPermission = MQApplication.getInstance().checkPermissionExists("see_data_report");
        if (hasReportPermission) {
            PrimaryDrawerItem enterpriseItem = new PrimaryDrawerItem()
                    .withName(R.string.mq_enterprise_report)
                    .withIcon(R.drawable.ic_report).withIdentifier(IDENTIFIER_REPORT)
                    .withTag(FragmentEnterpriseReport.class.getName());
            drawer.updateItem(enterpriseItem);
        } else {
            PrimaryDrawerItem personItem = new PrimaryDrawerItem().withName(R.string.mq_person_report).withIcon(R.drawable.ic_report).withIdentifier(IDENTIFIER_REPORT).withTag(FragmentPersonalReport.class.getName());
            drawer.updateItem(personItem);
        }

        boolean hasAgentUpdatePermission = MQApplication.getInstance().checkPermissionExists("change_agent_online_status");
        if (hasAgentUpdatePermission) {
            int size = drawer.getDrawerItems().size();
            drawer.removeItem(IDENTIFIER_AGENTS);
            PrimaryDrawerItem agentItem = new PrimaryDrawerItem().withName(R.string.nav_agents).withIcon(R.drawable.ic_nav_agents).withIdentifier(IDENTIFIER_AGENTS).withTag(FragmentAgentsManager.class.getName());
            drawer.addItemAtPosition(agentItem, 7);
        } else {
            drawer.removeItem(IDENTIFIER_AGENTS);
        }
    }

    /**
     * Logs out in two server steps. Push is switched off first, and only if that succeeds is the
     * logout request sent with the stored browser id. An unsuccessful push response becomes an
     * error, so logout is never sent. Success runs processLogoutLogic; any failure hides the
     * dialog, shows a toast, and leaves the agent logged in.
     */
    private void exitLogin() {
        mMeiqiaApi
                .offlinePns()
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showLoadingDialog(0);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<BaseResp, Observable<?>>() {
                    @Override
                    public Observable<?> call(BaseResp baseResp) {
                        Observable observable;
                        if (baseResp.isSuccess()) {
                            ApiParams params = new ApiParams("browser_id", mSharedPreference.getBrowserId());
                            observable = mMeiqiaApi.logout(params);
                        } else {
                            observable = Observable.error(new Throwable(" close pns failed.message= " + baseResp.getMessage()));
                        }
                        return observable;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        dismissLoadingDialog();
                        processLogoutLogic();

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        dismissLoadingDialog();
                        if (throwable instanceof UnknownHostException) {
                            ToastUtil.show(R.string.error_net);
                        } else {
                            ToastUtil.show(R.string.mq_text_logout_failed);
                        }
                    }
                });
    }

    /**
     * Clears the local session in order. It marks the agent logged out, clears the browser id, and
     * writes the agent to the repository, inserting it when it has no row yet. It then clears the
     * application session and tags, unsets every push alias and clears the audience. Finally it
     * posts the socket disconnect event, opens the login screen and finishes this activity.
     */
    private void processLogoutLogic() {
        loginAgent.setIsLogin(false);
        SharedPref.getInstance().setBrowserId(null);
        MAgent agentById = mAgentRepository.getAgentById(loginAgent.getId());
        if (agentById == null) {
            mAgentRepository.insert(loginAgent);
        } else {
            mAgentRepository.update(loginAgent);
        }

        MQApplication.getInstance().doLogoutLogic();
        TagManager.getInstance(this).clearAllTag();

        List<String> allAlias = MiPushClient.getAllAlias(this);
        if (!CommonUtils.isEmpty(allAlias)) {
            for (String alia : allAlias) {
                MiPushClient.unsetAlias(this, alia, null);
            }
        }
        SharedPref.getInstance().setAudience("");
        EventBus.getDefault().post("disconnect_socket_io");
        dismissLoadingDialog();
        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    /**
     * Resolves the colour resource, stores the resulting colour in preferences, and applies it to
     * the header cover, the status bar and the current fragment's toolbar, if there is one.
     */
    public void changeOnlineOfflineStatusColor(@ColorRes int id) {
        int color = getResources().getColor(id);
        mSharedPreference.setOnlineOfflineColor(color);
        drawer.getHeader().findViewById(R.id.user_cover).setBackgroundColor(color);
        drawer.setStatusBarColor(color);
        if (currentNavFragment != null) {
            currentNavFragment.setToolbarBackgroundColor(color);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and then runs the annotated request method again once the
        // permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Refusing storage or recording closes the main screen.
        finish();
    }

    /**
     * After a grant EasyPermissions calls this method again; hasPermissions is then true, so it
     * returns without asking a second time. It is called from every onStart, so a refused
     * permission is requested again on the next start.
     */
    @AfterPermissionGranted(REQUEST_CODE_PERMISSIONS)
    private void requestStorageAndRecordPermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_tip),
                    REQUEST_CODE_PERMISSIONS, perms);
        }
    }

    /**
     * Each call creates a new handler and runnable and posts one query 500 ms later for the unread
     * support-chat messages of the current agent id. The result sets the help badge, and a failure
     * is ignored.
     */
    private void getSDKUnreadMessage() {
        mGetUnReadHandler = new Handler();
        mGetUnReadRunnable = new Runnable() {
            @Override
            public void run() {
                MQManager.getInstance(MainActivity.this).getUnreadMessages(getAgentId(), new OnGetMessageListCallback() {
                    @Override
                    public void onSuccess(List<MQMessage> list) {
                        if (!CommonUtils.isEmpty(list)) {
                            // The badge shows the number of unread messages returned; an empty or
                            // null list clears it.
                            updateUnreadHelpMsg(list.size());
                        } else {
                            updateUnreadHelpMsg(0);
                        }

                    }

                    @Override
                    public void onFailure(int code, String message) {

                    }
                });
            }
        };
        mGetUnReadHandler.postDelayed(mGetUnReadRunnable, 500);
    }

    /**
     * A positive count becomes the badge text, so 3 shows "3"; zero or a negative count passes
     * null, which removes the help badge.
     */
    public void updateUnreadHelpMsg(int unReadHelpMsgCount) {
        if (unReadHelpMsgCount > 0) {
            drawer.updateBadge(IDENTIFIER_HELP, new StringHolder("" + unReadHelpMsgCount));
        } else {
            drawer.updateBadge(IDENTIFIER_HELP, null);
        }
    }

    /**
     * Same rule for the ticket entry: a positive count is shown as text, and anything else clears
     * the badge.
     */
    public void updateUnreadLeaveMMsgCount(int unReadLeaveMsgCount) {
        if (unReadLeaveMsgCount > 0) {
            drawer.updateBadge(IDENTIFIER_LEAVE_MESSAGE, new StringHolder("" + unReadLeaveMsgCount));
        } else {
            drawer.updateBadge(IDENTIFIER_LEAVE_MESSAGE, null);
        }
    }
}
