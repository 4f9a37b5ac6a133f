/*
 * Drives the signed-in main activity under Robolectric against the backend helpers inherited from
 * BackendTestBase (mServer, mService, signIn, waitFor, nextActivity, startService). Each test
 * signs an agent in, acts through the drawer, the online switch or simulated server pushes, and
 * then waits until both the UI and the server's record of the agent show the expected state. The
 * private helpers at the bottom turn a conversation page into plain strings. page finds the page
 * among the hub's child fragments, list forces a layout so rows exist as child views, and rows
 * joins each row's fields with "|". Started activities share one queue, so skipStartedActivities
 * must run before any action whose started intent is then read with nextActivity.
 */
package com.meiqia.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.manager.CustomAttrsManager;
import com.meiqia.client.ui.fragment.FragmentAbout;
import com.meiqia.client.ui.fragment.FragmentAgentInfoModify;
import com.meiqia.client.ui.fragment.FragmentAgentsManager;
import com.meiqia.client.ui.fragment.FragmentConversationList;
import com.meiqia.client.ui.fragment.FragmentEnterpriseReport;
import com.meiqia.client.ui.fragment.FragmentNotification;
import com.meiqia.client.ui.fragment.FragmentPersonalReport;
import com.meiqia.client.ui.fragment.FragmentTicketMain;
import com.meiqia.client.ui.fragment.FragmentVisitor;
import com.meiqia.client.ui.fragment.conversation.ConversationColleagueFragment;
import com.meiqia.client.ui.fragment.conversation.ConversationMineFragment;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.meiqiasdk.activity.MQChatActivity;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen after sign-in: the drawer, the conversation hub kept live by the push socket, the
 * online switch and sign-out (li@corp.test is agent 2; admin is agent 1, han agent 3).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends BackendTestBase {

    /** The agent has let the app use storage and the microphone, as MainActivity asks on start. */
    @Before
    public void grantPermissions() {
        // Runs before every test, so the activity finds both permissions already held when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void signedInTheMainScreenShowsTheAgentMyConversationsAndColleagues() throws Exception {
        // signIn returns the MainActivity reached after logging in, and every later lookup goes
        // through its views and fragments.
        MainActivity main = signIn("li@corp.test", "agent123");
        assertEquals("李雷", text(main.findViewById(R.id.user_name)));
        assertEquals("li@corp.test", text(main.findViewById(R.id.user_email)));
        // The page is a child fragment of the conversation hub; page throws AssertionError if no
        // child of this class exists.
        Fragment mine = page(main, ConversationMineFragment.class);
        // Conversations arrive after sign-in, so the row count is polled rather than read once.
        waitFor(() -> rows(mine).size() == 1);
        // Own conversations show three fields only: the agent column is appended just when
        // agentLayout is visible, and on this page it is not.
        assertEquals("张先生|您好，一般48小时内发货|意向客户", rows(mine).get(0));
        // Clears intents queued during sign-in so the nextActivity call after the tap returns the
        // one the tap started.
        skipStartedActivities(main);
        // A real down/up touch pair is sent to the swipe layout instead of performClick, because
        // the row's click is handled through that layout's touch handling.
        tap(row(mine, 0).findViewById(R.id.recyclerview_swipe));
        Intent conversation = nextActivity(main);
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("t-visitor-1", conversation.getStringExtra("track_id"));
        assertEquals(501, conversation.getIntExtra("id", 0));
        Fragment colleagues = page(main, ConversationColleagueFragment.class);
        waitFor(() -> rows(colleagues).size() == 2);
        // Colleague rows carry a fourth agent field, and a row without tags shows an empty slot,
        // hence "||".
        assertEquals(Arrays.asList("孙女士|有优惠吗||韩梅", "钱先生|能开发票吗|老客户|王敏"), rows(colleagues));
        // the start-up sync filled the caches
        MQApplication app = MQApplication.getInstance();
        // All five caches are polled together because the start-up sync fills them in no fixed
        // order.
        waitFor(() -> app.getAllAgent().size() == 3 && app.getAgentGroups().size() == 2
                && app.getTicketCategeories().size() == 2 && CustomAttrsManager.getInstance().getCustomAttrsOrderRespList() != null
                && app.getEnterpriseFeatureConfig().isInitSuc());
        assertEquals(6, CustomAttrsManager.getInstance().getCustomAttrsRespList().size());
        assertEquals(6, CustomAttrsManager.getInstance().getCustomAttrsOrderRespList().size());
        assertTrue(app.getEnterpriseFeatureConfig().isConversationSummaryFeatureEnable());
        // The push audience is built from the agent id, so agent 2 gives "agent_2".
        assertEquals("agent_2", SharedPref.getInstance().getAudience());
    }

    @Test
    public void pushesUpdateTheConversationLists() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        Fragment mine = page(main, ConversationMineFragment.class);
        Fragment colleagues = page(main, ConversationColleagueFragment.class);
        waitFor(() -> rows(mine).size() == 1 && rows(colleagues).size() == 2);

        // The unread count is read before the push so the check below depends only on the increase
        // of one, not on the starting count.
        int unread = ConversationManager.getInstance().getActiveConversationByTrackId("t-visitor-1").getUnreadCnt();
        mServer.visitorMessage("t-visitor-1", "什么时候到货");
        waitFor(() -> rows(mine).get(0).startsWith("张先生|什么时候到货|"));
        assertEquals(unread + 1, ConversationManager.getInstance().getActiveConversationByTrackId("t-visitor-1").getUnreadCnt());
        // circle_tv on the row turns visible once the unread count has grown.
        assertEquals(View.VISIBLE, row(mine, 0).findViewById(R.id.circle_tv).getVisibility());

        // A newly opened conversation is placed first, above the existing one.
        mServer.openConversation("t-visitor-2");
        waitFor(() -> rows(mine).size() == 2);
        assertTrue(rows(mine).get(0).startsWith("赵女士|"));

        // When the visitor ends the chat, the conversation leaves the list and only the newer one
        // stays.
        mServer.visitorEnds("t-visitor-1");
        waitFor(() -> rows(mine).size() == 1);
        assertTrue(rows(mine).get(0).startsWith("赵女士|"));

        // Redirecting t-visitor-4 to agent 2 moves it between pages: mine grows from 1 to 2 with
        // it on top, and colleagues drops from 2 to 1.
        mServer.redirect("t-visitor-4", 2);
        waitFor(() -> rows(mine).size() == 2 && rows(colleagues).size() == 1);
        assertTrue(rows(mine).get(0).startsWith("钱先生|"));
        assertTrue(rows(colleagues).get(0).startsWith("孙女士|"));
    }

    @Test
    public void relaunchWhileSignedInOpensTheMainScreenWithTheSocketConnected() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        waitFor(() -> mServer.isConnected(2));
        // the process ends (the service with it) and the launcher starts a new one
        main.finish();
        // Destroying and dropping the service stands for the process ending, and the wait confirms
        // the server saw the socket close.
        mService.destroy();
        mService = null;
        waitFor(() -> !mServer.isConnected(2));
        // attachBaseContext is protected on ContextWrapper, so reflection gives the new
        // application the existing base context before onCreate runs its start-up again.
        MQApplication app = new MQApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        startService();
        // Drains the queue so the assertNull below sees only what the new launcher activity
        // started.
        skipStartedActivities(main);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No started activity means the launcher stayed on the main screen using the saved sign-in
        // instead of sending the agent to login.
        assertNull(nextActivity(launcher));
        assertEquals("李雷", text(launcher.findViewById(R.id.user_name)));
        waitFor(() -> mServer.isConnected(2));
        Fragment mine = page(launcher, ConversationMineFragment.class);
        waitFor(() -> rows(mine).size() == 1);
    }

    @Test
    public void whenTheServerClosesTheSocketTheAppAnswersAndReconnectsAndPushesArriveAgain() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        Fragment mine = page(main, ConversationMineFragment.class);
        waitFor(() -> mServer.isConnected(2) && rows(mine).size() == 1);
        mServer.closeSockets();
        // the app answers the close, then connects again after its 3-second reconnect delay
        waitFor(() -> !mServer.isConnected(2));
        // Each poll advances the main looper by 3 seconds so the delayed reconnect can run in
        // simulated time; plain polling would not move the looper clock.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return mServer.isConnected(2);
        });
        // A push sent after the reconnect must reach the list, which shows that the new socket is
        // subscribed again.
        mServer.visitorMessage("t-visitor-1", "还在吗");
        waitFor(() -> rows(mine).get(0).startsWith("张先生|还在吗|"));
    }

    @Test
    public void theOnlineSwitchHidesTheAgentAndBringsItBack() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        View onlineSwitch = main.findViewById(R.id.hide_switch);
        waitFor(() -> "在线".equals(text(main.findViewById(R.id.hide_switch_tv))));

        // Each click flips the state: the server's status becomes off_duty, the label text
        // changes, and MQApplication.isOnline turns false; the second click reverses all three.
        onlineSwitch.performClick();
        waitFor(() -> "off_duty".equals(mServer.agentValue(2, "status")) && "隐身".equals(text(main.findViewById(R.id.hide_switch_tv))));
        assertFalse(MQApplication.isOnline());

        onlineSwitch.performClick();
        waitFor(() -> "on_duty".equals(mServer.agentValue(2, "status")) && "在线".equals(text(main.findViewById(R.id.hide_switch_tv))));
        assertTrue(MQApplication.isOnline());
    }

    @Test
    public void signOutReturnsToTheLoginScreenAndClosesTheSocket() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        waitFor(() -> mServer.isConnected(2));
        skipStartedActivities(main);
        // Drawer identifier 3 is sign-out; passing true fires the item's click listener as a tap
        // would.
        drawer(main).setSelection(3, true);
        waitFor(main::isFinishing);
        Intent login = nextActivity(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The server stores is_online as the string "false", so it is compared as text.
        assertEquals("false", mServer.agentValue(2, "is_online"));
        // The login screen and a fresh service are started as the app would start them; the socket
        // must still end up closed with no agent signed in.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        startService();
        waitFor(() -> !mServer.isConnected(2));

        // A launch after sign-out is redirected straight to LoginActivity.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextActivity(launcher).getComponent().getClassName());
        // signing in again in the same process loads the colleagues' conversations again
        skipStartedActivities(launcher);
        MainActivity again = signIn("li@corp.test", "agent123");
        Fragment colleagues = page(again, ConversationColleagueFragment.class);
        waitFor(() -> rows(colleagues).size() == 2);
    }

    @Test
    public void everyDrawerItemOpensItsScreen() throws Exception {
        MainActivity main = signIn("admin@corp.test", "admin123");
        // Each pair is a drawer identifier and the fragment class its item shows; opened finds the
        // fragment by its class name used as a tag.
        Object[][] items = {{8, FragmentVisitor.class}, {6, FragmentTicketMain.class}, {7, FragmentEnterpriseReport.class},
                {1, FragmentAgentInfoModify.class}, {2, FragmentNotification.class}, {10, FragmentAgentsManager.class},
                {5, FragmentAbout.class}, {0, FragmentConversationList.class}};
        for (Object[] item : items) {
            drawer(main).setSelection((Integer) item[0], true);
            // The fragment must be resumed and have a view, so the wait covers the transaction
            // finishing, not only the fragment being added.
            waitFor(() -> opened(main, (Class<?>) item[1]));
        }
        skipStartedActivities(main);
        // Identifier 4 starts MQChatActivity rather than showing a fragment, so the queue is
        // drained first and the next intent is checked.
        drawer(main).setSelection(4, true);
        assertEquals(MQChatActivity.class.getName(), nextActivity(main).getComponent().getClassName());
        // an agent without the report permission gets the personal report
        drawer(main).setSelection(3, true);
        waitFor(main::isFinishing);
        skipStartedActivities(main);
        MainActivity agent = signIn("li@corp.test", "agent123");
        // The same identifier 7 that gave the enterprise report for the admin opens the personal
        // report for agent 2.
        drawer(agent).setSelection(7, true);
        waitFor(() -> opened(agent, FragmentPersonalReport.class));
    }

    private static void tap(View view) {
        // Both events share the same down time and the point (10, 10) in view coordinates; the up
        // event comes 50 ms later, so the pair reads as a short tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Forgets the activities started so far (Robolectric keeps them in one queue for the app). */
    private static void skipStartedActivities(MainActivity main) {
        // nextActivity removes one queued intent per call, so the empty loop stops once it returns
        // null.
        while (nextActivity(main) != null) {
        }
    }

    private static boolean opened(MainActivity main, Class<?> cls) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(cls.getName());
        return f != null && f.isResumed() && f.getView() != null;
    }

    private static Drawer drawer(MainActivity main) {
        // The drawer is a private field of MainActivity, read by reflection.
        return ReflectionHelpers.getField(main, "drawer");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Fragment page(MainActivity main, Class<?> cls) {
        // The hub is looked up by its class name as a tag, and the pages are its child fragments.
        Fragment hub = main.getSupportFragmentManager().findFragmentByTag(FragmentConversationList.class.getName());
        for (Fragment f : hub.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f;
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    private static RecyclerView list(Fragment page) {
        // The list is measured at exactly 480 by 4000 and laid out so the RecyclerView creates
        // child views for its items; the tall height leaves room for every row in these tests.
        RecyclerView list = ((SuperRecyclerView) page.getView().findViewById(R.id.list)).getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static View row(Fragment page, int position) {
        // Child index equals list position only because the list is freshly laid out from the top
        // and never scrolled.
        return list(page).getChildAt(position);
    }

    /** The rows the list shows: visitor|last message|tags|agent (colleagues' rows). */
    private static List<String> rows(Fragment page) {
        RecyclerView list = list(page);
        List<String> rows = new ArrayList<>();
        // When the list is hidden, for example while an empty state shows, the result is an empty
        // list; the check runs on every pass.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder tags = new StringBuilder();
            ViewGroup group = row.findViewById(R.id.tag_group);
            for (int t = 0; t < group.getChildCount(); t++) {
                // Tags are joined with commas, so two tags give "a,b" and none gives an empty
                // field, which leaves the row ending in "|".
                tags.append(t > 0 ? "," : "").append(text(group.getChildAt(t)));
            }
            // The agent name is added with its own leading "|" only when agentLayout is visible,
            // so rows on the own page keep three fields.
            String agent = row.findViewById(R.id.agentLayout).getVisibility() == View.VISIBLE
                    ? "|" + text(row.findViewById(R.id.agentNameTv)) : "";
            rows.add(text(row.findViewById(R.id.dialog_title)) + "|" + text(row.findViewById(R.id.latest_content_tv))
                    + "|" + tags + agent);
        }
        return rows;
    }
}
