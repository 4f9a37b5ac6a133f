/*
 * Checks the hub's history screen of ended conversations as the admin: each test opens it from the
 * hub's recent_btn menu and keeps the controller, the activity and its inner RecyclerView in
 * fields that the helpers read. Assertions on content look at the conversations with ids 601 to
 * 619 through seeded(), so other ended conversations do not change those counts. Searches and
 * filters are checked through results(), which runs an action and waits until the adapter holds a
 * new list object. The custom range test picks dates relative to today's clock.
 */
package com.meiqia.client.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.meiqia.client.clientinfo.Screens;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.model.Tag;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.ConversationActivity;
import com.meiqia.client.ui.HistoryConversationActivity;
import com.meiqia.client.ui.MainActivity;
import com.meiqia.client.ui.adapter.CustomerListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

/** The hub's history of ended conversations: the list, its paging, the search and the filter drawer. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends BackendTestBase {
    /**
     * Set by openHistory; the controller is kept so a test can drive the screen's lifecycle.
     */
    private ActivityController<HistoryConversationActivity> mHistoryController;
    private HistoryConversationActivity mHistory;
    private RecyclerView mList;

    @Test
    public void theLast30DaysAreListedNewestFirstPageByPageAndARowOpensReadOnly() throws Exception {
        openHistory();
        List<Conversation> shown = Screens.conversations(mList);
        // The first page holds 15 conversations once day headers are dropped.
        assertEquals(15, shown.size());
        assertNewestFirst(shown);

        // Scrolling to the last row asks for the next page; the main looper is idled 40 times for
        // 50 ms, 2 seconds in all, so the smooth scroll completes before waiting for more rows.
        mList.smoothScrollToPosition(mList.getAdapter().getItemCount() - 1);
        for (int i = 0; i < 40; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        waitFor(() -> Screens.conversations(mList).size() > 15);
        shown = Screens.conversations(mList);
        assertNewestFirst(shown);
        // Only the seeded ids among all loaded pages are counted.
        TreeSet<Integer> seeded = seeded(shown);
        assertEquals(18, seeded.size());          // 601..618; 619 ended 40 days ago
        assertEquals(Integer.valueOf(618), seeded.last());
        // The count label shows the total conversations shown in parentheses, such as 全部(18) when
        // 18 are listed.
        assertEquals("全部(" + shown.size() + ")", ((TextView) mHistory.findViewById(R.id.countTv)).getText().toString());

        // A chat opened from the history is read-only: no input box or reply bar, with the history
        // view shown.
        ConversationActivity ended = Screens.open(mHistory, mList, shown.get(0));
        assertEquals(View.GONE, ended.findViewById(R.id.input_box).getVisibility());
        assertEquals(View.GONE, ended.findViewById(R.id.reply_bottom).getVisibility());
        assertEquals(View.VISIBLE, ended.findViewById(R.id.history_view).getVisibility());
    }

    @Test
    public void aVisitorNameSearchAndTheAgentAndTagFiltersNarrowTheList() throws Exception {
        openHistory();
        // The search view is found by type inside the toolbar.
        final SearchView search = find(mHistory.findViewById(R.id.toolbar), SearchView.class);
        // Submitting the query must return exactly these six seeded ids.
        assertEquals(ids(602, 605, 608, 611, 614, 617), seeded(results(() -> search.setQuery("赵", true))));
        // The query is cleared without submitting, so no new search is started.
        search.setQuery("", false);

        // sortTv opens the filter drawer, and agent_layout opens its agent panel.
        mHistory.findViewById(R.id.sortTv).performClick();
        View agents = mHistory.findViewById(R.id.agentView);
        mHistory.findViewById(R.id.agent_layout).performClick();
        final ListView agentList = (ListView) agents.findViewById(R.id.listView);
        waitFor(() -> agentList.getAdapter().getCount() == 4);  // 不限 and the three agents
        // Starts at 1 to skip the first row; the agent with id 3 is the one picked.
        for (int i = 1; i < agentList.getAdapter().getCount(); i++) {
            if (((MAgent) agentList.getItemAtPosition(i)).getId() == 3) agentList.performItemClick(null, i, i);
        }
        // backImg goes back to the drawer, and confirm() submits the filter.
        agents.findViewById(R.id.backImg).performClick();
        List<Conversation> byAgent = results(confirm());
        assertEquals(ids(603, 605, 609, 613, 617), seeded(byAgent));
        // Every conversation returned, seeded or not, must belong to agent 3.
        for (Conversation c : byAgent) assertEquals(3, c.getAgent_id());

        // resetBtn clears the agent choice so the tag filter is checked on its own.
        mHistory.findViewById(R.id.resetBtn).performClick();
        View tags = mHistory.findViewById(R.id.tagView);
        mHistory.findViewById(R.id.tag_layout).performClick();
        ListView tagList = (ListView) tags.findViewById(R.id.listView);
        // Every row here is read as a Tag, and the tag with id 3 is picked.
        for (int i = 0; i < tagList.getAdapter().getCount(); i++) {
            if (((Tag) tagList.getItemAtPosition(i)).getId() == 3) tagList.performItemClick(null, i, i);
        }
        tags.findViewById(R.id.backImg).performClick();
        List<Conversation> byTag = results(confirm());
        assertEquals(ids(604, 609, 615), seeded(byTag));
        // getTags holds tag ids, so each result must carry tag 3.
        for (Conversation c : byTag) assertTrue(c.getTags().contains(3));
    }

    @Test
    public void aCustomTimeRangeNarrowsTheListAndStaysWhenThePanelIsOpenedAgain() throws Exception {
        openHistory();
        mHistory.findViewById(R.id.sortTv).performClick();
        View time = mHistory.findViewById(R.id.timeFilterView);
        mHistory.findViewById(R.id.time_layout).performClick();
        ListView presets = (ListView) time.findViewById(R.id.listView);
        presets.performItemClick(null, 5, 5); // the custom range row under the five presets
        // The custom range dialog has begin and end layouts, each opening a date picker.
        MaterialDialog range = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Begin is 10 days ago and end 5 days ago; exactly the seeded ids 605 to 609 must fall in
        // that range.
        pickDate(range.getCustomView().findViewById(R.id.beginLayout), 10);
        pickDate(range.getCustomView().findViewById(R.id.endLayout), 5);
        range.getActionButton(DialogAction.POSITIVE).performClick();
        time.findViewById(R.id.backImg).performClick();
        // The drawer's time label shows the chosen range and is kept to compare after the panel is
        // reopened.
        final TextView label = (TextView) mHistory.findViewById(R.id.conversationFilterView).findViewById(R.id.timeTv);
        String chosen = label.getText().toString();
        assertEquals(ids(605, 606, 607, 608, 609), seeded(results(confirm())));

        // Opening the time panel again and leaving it keeps the range chosen before.
        mHistory.findViewById(R.id.time_layout).performClick();
        // Leaving the time panel without picking must keep both the label and the range the next
        // confirm uses.
        time.findViewById(R.id.backImg).performClick();
        assertEquals(chosen, label.getText().toString());
        assertEquals(ids(605, 606, 607, 608, 609), seeded(results(confirm())));
    }

    @Test
    public void aChatThatEndsWhileTheHistoryIsOpenJoinsItWhenTheScreenComesBack() throws Exception {
        openHistory();
        // Waits for the full first page so the later change can be told apart.
        waitFor(() -> Screens.conversations(mList).size() == 15);
        // visitorEnds ends t-visitor-1's chat on the server and returns its conversation record,
        // whose id is kept.
        long ended = mServer.visitorEnds("t-visitor-1").get("id").getAsLong();
        // The manager's reload flag is set before the lifecycle steps, which bring the screen back
        // through onRestart and onResume.
        ConversationManager.getInstance().setReloadFlag();
        mHistoryController.pause().stop().restart().resume();
        // The chat that just ended must head the list.
        waitFor(() -> Screens.conversations(mList).get(0).getId() == ended);
    }

    /** Signs in as the admin, who may see every agent's history, and opens the history from the hub's menu. */
    private void openHistory() throws Exception {
        MainActivity main = signIn("admin@corp.test", "admin123");
        shadowOf(main).clickMenuItem(R.id.recent_btn);
        // The history screen is built from the intent that the hub's menu item started.
        mHistoryController = Robolectric.buildActivity(HistoryConversationActivity.class, nextActivity(main)).setup();
        mHistory = mHistoryController.get();
        mList = ((SuperRecyclerView) mHistory.findViewById(R.id.list)).getRecyclerView();
        // The adapter is only set after the first load, so the list can be read once this returns.
        waitFor(() -> mList.getAdapter() != null);
    }

    private Runnable confirm() {
        // Returned as a Runnable so results() can take the current list before the click runs.
        return () -> mHistory.findViewById(R.id.confirmTvBtn).performClick();
    }

    /** Runs the search the action starts and returns the conversations of its answer. */
    private List<Conversation> results(Runnable action) throws Exception {
        // The wait compares by identity: the adapter must hold a new list object, not just changed
        // contents, or it times out.
        final List<Conversation> before = ((CustomerListAdapter) mList.getAdapter()).getConversationList();
        action.run();
        waitFor(() -> ((CustomerListAdapter) mList.getAdapter()).getConversationList() != before);
        return Screens.conversations(mList);
    }

    /** Picks the day so many days before today in the date dialog the layout opens. */
    private static void pickDate(View layout, int daysAgo) {
        // The layout opens a DatePickerDialog; today's calendar date minus daysAgo is set and
        // confirmed, and idling the looper lets the dialog's listener run.
        layout.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNewestFirst(List<Conversation> shown) {
        for (int i = 1; i < shown.size(); i++) {
            // ended_on holds a number as a string; each one must be at least the next, with equal
            // times allowed.
            assertTrue(Long.parseLong(shown.get(i - 1).getEnded_on()) >= Long.parseLong(shown.get(i).getEnded_on()));
        }
    }

    /** The ids of the seed's dated conversations among those shown (other ended conversations may show too). */
    private static TreeSet<Integer> seeded(List<Conversation> shown) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (Conversation c : shown) {
            // Ids 601 to 619, both included, mark the seed's dated conversations.
            if (c.getId() >= 601 && c.getId() <= 619) ids.add(c.getId());
        }
        return ids;
    }

    private static TreeSet<Integer> ids(Integer... ids) {
        // A TreeSet makes the comparison ignore order and duplicates.
        return new TreeSet<>(Arrays.asList(ids));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search returning the first view of the type, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
