/*
 * Drives the agent app's visitor screen end to end: each test signs in through the base class,
 * opens the screen with openVisitors, then has mServer report visitors accepting, rejecting or
 * arriving, or revoke a permission. Results are read back three ways: the names in each page's
 * RecyclerView rows, the badge dot a tab draws, and the events the app posts on the default
 * EventBus, which mEvents collects from openVisitors until stopListening. Most checks go through
 * waitFor with a condition rather than asserting at once.
 */
package com.meiqia.client.visitor;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.ui.MainActivity;
import com.meiqia.client.ui.adapter.VisitorPagerAdapter;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** The visitor screen from the drawer: its pages (0 browsing, 1 being invited, 2 rejected, 3 chatting) and inviting. */
@RunWith(RobolectricTestRunner.class)
public class VisitorTest extends BackendTestBase {
    /**
     * Identifier of the drawer's visitor item, selected in openVisitors.
     */
    private static final int IDENTIFIER_VISITOR = 8;
    /**
     * JUnit makes a new test object for each test, so each test starts with an empty event list.
     */
    private final Events mEvents = new Events();

    /** What the app posts on its event bus: texts as they are, other events by class name. */
    public static class Events {
        /**
         * Every event in arrival order; duplicates are kept so count can tell one timer-over from
         * two.
         */
        final List<String> posted = new ArrayList<>();

        /**
         * Synchronized because events are delivered on whichever thread posts them, while the test
         * thread reads the list through saw and count.
         */
        public synchronized void onEvent(Object event) {
            posted.add(event instanceof String ? (String) event : event.getClass().getSimpleName());
        }

        synchronized boolean saw(String event) {
            return posted.contains(event);
        }

        synchronized int count(String event) {
            return frequency(posted, event);
        }
    }

    @After
    public void stopListening() {
        // The default EventBus is one for the whole process; without unregistering, a finished
        // test's collector would keep receiving later tests' events.
        EventBus.getDefault().unregister(mEvents);
    }

    @Test
    public void visitorPagesListTheOnlineVisitorsByType() throws Exception {
        ViewPager pager = openVisitors(signIn("li@corp.test", "agent123"));
        waitFor(() -> names(pager, 0).size() == 2);
        assertEquals(asList("孙先生", "赵女士"), names(pager, 0));
        // names reads the adapter's current fragment for the tab, so the pager is moved to page 3
        // before that page is read.
        pager.setCurrentItem(3);
        waitFor(() -> names(pager, 3).size() == 1);
        assertEquals(asList("张先生"), names(pager, 3));
    }

    @Test
    public void invitedVisitorAcceptingStartsMyConversationAndEndsTheTimer() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        ViewPager pager = openVisitors(main);
        waitFor(() -> names(pager, 0).contains("赵女士"));
        // No dot on the being-invited tab before any invitation.
        assertFalse(hasDot(main, 1));

        invite(pager, "赵女士");
        // Inviting moves 赵女士 off the browsing page and sets a dot on tab 1 while page 0 is shown;
        // opening page 1 clears it.
        waitFor(() -> hasDot(main, 1));
        waitFor(() -> names(pager, 0).equals(asList("孙先生")));
        pager.setCurrentItem(1);
        waitFor(() -> names(pager, 1).equals(asList("赵女士")));
        assertFalse(hasDot(main, 1));
        // The invitation alone creates no conversation for 赵女士's track id.
        assertNull(ConversationManager.getInstance().getActiveConversationByTrackId("t-visitor-2"));

        // the stand-in answers only an invitation it holds
        mServer.visitorAccepts("t-visitor-2");
        waitFor(() -> mEvents.saw("AcceptEvent"));
        assertNotNull(ConversationManager.getInstance().getActiveConversationByTrackId("t-visitor-2"));
        // 41 seconds passes the 40-second invitation limit; because acceptance ended the timer, no
        // timer-over text may be posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertFalse(mEvents.saw("visitor_inviting_timer_over"));
        // Leaving page 1 and coming back shows the page anew before its list is checked; 赵女士 must
        // then be gone from it and be on the chatting page.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        waitFor(() -> names(pager, 1).isEmpty());
        pager.setCurrentItem(3);
        waitFor(() -> names(pager, 3).contains("赵女士"));
    }

    @Test
    public void rejectionEndsTheTimerAtOnceAndAnUnansweredInvitationAfter40Seconds() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        ViewPager pager = openVisitors(main);
        waitFor(() -> names(pager, 0).size() == 2);
        invite(pager, "赵女士");
        waitFor(() -> names(pager, 0).size() == 1);
        invite(pager, "孙先生");
        waitFor(() -> names(pager, 0).isEmpty());

        // Rejects 孙先生's invitation while 赵女士's stays unanswered.
        mServer.visitorRejects("t-visitor-21");
        waitFor(() -> mEvents.saw("RejectEvent"));
        // After 41 seconds exactly one timer-over is counted: the rejection ended 孙先生's timer at
        // once, so only 赵女士's 40-second timer ran out.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(1, mEvents.count("visitor_inviting_timer_over"));
        // With neither invitation still open, tab 1 shows no dot.
        assertFalse(hasDot(main, 1));
        pager.setCurrentItem(1);
        waitFor(() -> !names(pager, 1).contains("孙先生"));
        pager.setCurrentItem(2);
        // The rejected page lists only 孙先生; 赵女士, whose invitation ran out unanswered, is not on
        // it.
        waitFor(() -> names(pager, 2).equals(asList("孙先生")));
    }

    @Test
    public void inviteButtonShowsOnlyWithTheInvitePermission() throws Exception {
        ViewPager pager = openVisitors(signIn("li@corp.test", "agent123"));
        waitFor(() -> names(pager, 0).contains("赵女士"));
        // The invite text shows while the agent holds the permission.
        assertEquals(View.VISIBLE, row(pager, 0, "赵女士").findViewById(R.id.invite_text).getVisibility());

        mServer.revokePermission("agent", "invite_visitor_to_chat");
        // The row is looked up again on each check because the list may rebind its rows after the
        // change; revoking must hide the text with GONE, not INVISIBLE.
        waitFor(() -> row(pager, 0, "赵女士").findViewById(R.id.invite_text).getVisibility() == View.GONE);
    }

    @Test
    public void newVisitorArrivingShowsInTheList() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        ViewPager pager = openVisitors(main);
        waitFor(() -> names(pager, 0).size() == 2);
        // With page 1 shown, the newcomer on page 0 only raises the dot on tab 0.
        pager.setCurrentItem(1);

        mServer.visitorComes("t-visitor-3");
        waitFor(() -> hasDot(main, 0));
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(0).performClick();
        assertFalse(hasDot(main, 0));
        // The test refreshes page 0 before waiting for a third row; the newcomer, 访客3, is then
        // listed ahead of the two earlier visitors.
        pullToRefresh(pager, 0);
        waitFor(() -> names(pager, 0).size() == 3);
        assertEquals(asList("访客3", "孙先生", "赵女士"), names(pager, 0));
    }

    /** Opens the drawer's visitor item; the app's event bus is followed from then on. */
    private ViewPager openVisitors(MainActivity main) throws Exception {
        // Registers before the drawer is used, so events posted while the screen loads are caught;
        // each test calls this once, as EventBus rejects registering the same object twice.
        EventBus.getDefault().register(mEvents);
        // drawer is a private field of MainActivity, read by reflection; setSelection with true
        // also runs the item's click handling, as a tap would.
        Field drawer = MainActivity.class.getDeclaredField("drawer");
        drawer.setAccessible(true);
        ((Drawer) drawer.get(main)).setSelection(IDENTIFIER_VISITOR, true);
        // The view pager exists only once the visitor screen is in place.
        waitFor(() -> main.findViewById(R.id.viewpager) != null);
        return (ViewPager) main.findViewById(R.id.viewpager);
    }

    private void invite(ViewPager pager, String name) throws Exception {
        row(pager, 0, name).findViewById(R.id.invite_text).performClick();
    }

    /** Whether the tab draws its badge dot (the only circle a tab draws). */
    private static boolean hasDot(MainActivity main, int tab) {
        // The tabs view's first child is the strip holding one view per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        // A canvas without a bitmap is enough, since Robolectric's canvas shadow records the draw
        // calls made on it.
        Canvas canvas = new Canvas();
        strip.getChildAt(tab).draw(canvas);
        return shadowOf(canvas).hasDrawnCircle();
    }

    /** What the swipe-down gesture ends in: the list's refresh listener is called. */
    private static void pullToRefresh(ViewPager pager, int tab) throws Exception {
        // Each page's list sits directly inside its SwipeRefreshLayout.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list(pager, tab).getParent();
        // mListener is the layout's private listener; calling onRefresh on it skips the gesture
        // and the spinner. If the page set no listener it is null and the call fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static RecyclerView list(ViewPager pager, int tab) {
        View page = ((VisitorPagerAdapter) pager.getAdapter()).getCurrentFragment(tab).getView();
        RecyclerView list = ((SuperRecyclerView) page.findViewById(R.id.recylerView)).getRecyclerView();
        // Measuring and laying out at 1080 by 1920 pixels makes the RecyclerView create its rows;
        // without a layout pass it has no children to read. Only rows that fit in those 1920
        // pixels exist, so names and row see the visible rows only.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(ViewPager pager, int tab, String name) {
        RecyclerView list = list(pager, tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the exact text of name_text.
            if (name.equals(((TextView) row.findViewById(R.id.name_text)).getText().toString())) return row;
        }
        // Failing here rather than returning null puts the missing name and the tab in the error.
        throw new AssertionError(name + " is not on tab " + tab);
    }

    private static List<String> names(ViewPager pager, int tab) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(pager, tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Names are collected in the list's child order.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_text)).getText().toString());
        }
        return names;
    }
}
