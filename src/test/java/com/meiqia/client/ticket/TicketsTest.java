/*
 * Drives the ticket hub against the backend in mServer: signIn logs in, openTickets selects the
 * drawer's ticket item, and the helpers tap views in the hub's tabs, pages, filter drawer and
 * ticket screens and read what they show. Nothing is drawn, so titles, contents and scrollToEnd
 * measure and lay out each list before reading its children, and every read sits inside waitFor
 * because network answers arrive asynchronously. Activities started by a tap are taken with
 * nextActivity and built by hand, and their results are handed back with receiveResult. Private
 * fields such as drawer, mBadge, mCount and mListener are reached by reflection.
 */
package com.meiqia.client.ticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.ui.MainActivity;
import com.meiqia.client.ui.QuickRepliesActivity;
import com.meiqia.client.ui.TicketDetailActivity;
import com.meiqia.client.ui.activity.ticket.TicketAssigneeGroupActivity;
import com.meiqia.client.ui.activity.ticket.TicketCCGroupActivity;
import com.meiqia.client.ui.activity.ticket.TicketTypeActivity;
import com.meiqia.client.ui.adapter.TicketPagerAdapter;
import com.meiqia.client.ui.fragment.FragmentTicketMain;
import com.meiqia.client.ui.widget.TicketFilterView;
import com.meiqia.client.ui.widget.smarttablayout.SmartTabLayout;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The ticket hub from the drawer: badges, the three tabs, the filter of all tickets, and new tickets
 * arriving through the push socket.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest extends BackendTestBase {

    @Test
    public void hubCountsMineAndUnresolvedAndEachTabPagesAndRefreshes() throws Exception {
        // Twenty-one extra tickets push the unresolved list past one page of 20, so paging and
        // refreshing can be checked on it.
        for (int i = 0; i < 21; i++) {
            mServer.leaveTicket("t-visitor-2", "留言" + i, "请回电");
        }
        FragmentTicketMain hub = openTickets(signIn("li@corp.test", "agent123"));
        // mine: 301 assigned to me; unresolved: 301 waiting for a reply and 22 waiting to be assigned
        waitFor(() -> badge(hub, 0) == 1 && badge(hub, 1) == 23);

        View mine = page(hub, 0);
        // The mine tab first shows one row; tapping ccTv must replace it with a different single
        // ticket.
        waitFor(() -> titles(mine).equals("[退换货 / 高 / 退货申请]"));
        mine.findViewById(R.id.ccTv).performClick();
        waitFor(() -> titles(mine).equals("[退换货 / 紧急 / 换货进度]"));

        View unresolved = page(hub, 1);
        // The first load stops at 20 rows; scrolling to the last row must load the rest, bringing
        // the count to 22, and a refresh then drops back to the first page of 20.
        waitFor(() -> list(unresolved).getAdapter().getItemCount() == 20);
        waitFor(() -> scrollToEnd(unresolved) == 22);
        pullToRefresh(unresolved);
        waitFor(() -> list(unresolved).getAdapter().getItemCount() == 20);
        // Tapping notHandleTv narrows the tab to one row, the same ticket 301 that the mine tab
        // shows first.
        unresolved.findViewById(R.id.notHandleTv).performClick();
        waitFor(() -> titles(unresolved).equals("[退换货 / 高 / 退货申请]"));

        // showPage taps the tab and waits for its fragment before reading the page; count_tv must
        // show the total 26 while the list holds one page of 20 until scrolled.
        View all = showPage(hub, 2);
        waitFor(() -> list(all).getAdapter().getItemCount() == 20);
        assertEquals("全部(26)", ((TextView) all.findViewById(R.id.count_tv)).getText().toString());
        waitFor(() -> scrollToEnd(all) == 26);
    }

    @Test
    public void filterNarrowsAllTickets() throws Exception {
        // The returned JsonObject is the backend's record of the new ticket, so changing its title
        // later changes what the next fetch returns.
        JsonObject today = mServer.leaveTicket("t-visitor-1", "今天的留言", "在吗");
        // Taken just after the ticket is left; the wait before choosing 今天 compares against this
        // second.
        final long left = System.currentTimeMillis();
        FragmentTicketMain hub = openTickets(signIn("li@corp.test", "agent123"));
        View all = showPage(hub, 2);
        // Six tickets before any filter; the wait also covers MQApplication's accessed agents,
        // which must be loaded before the assignee choices below.
        waitFor(() -> list(all).getAdapter().getItemCount() == 6 && MQApplication.getInstance().getAccessedAgents() != null);
        TicketFilterView filter = (TicketFilterView) hub.getView().findViewById(R.id.ticketFilterView);
        // Tapping sortTv opens the filter drawer whose rows choose and chooseAssignee tap.
        all.findViewById(R.id.sortTv).performClick();

        // Each confirm checks the list and then presses reset, so every step below starts from no
        // filter except what it chooses itself; the type and source steps combine two choices.
        choose(filter, R.id.ticket_filter_layout_status, 4); // 已解决
        confirm(filter, all, "[物流问题 / 中 / 物流查询]");
        choose(filter, R.id.ticket_filter_layout_type, 1); // 物流问题
        choose(filter, R.id.ticket_filter_layout_source, 2); // SDK
        confirm(filter, all, "[物流问题 / 低 / 发票问题]");
        chooseAssignee(filter, 2, 1); // 售后组: 韩梅
        confirm(filter, all, "[退换货 / 紧急 / 换货进度]");
        chooseAssignee(filter, 2, 0); // 售后组 as a whole
        confirm(filter, all, "[低 / 重复留言]");
        // 今天 ends at the second it is chosen, and the server compares whole seconds
        waitFor(() -> System.currentTimeMillis() / 1000 > left / 1000);
        choose(filter, R.id.ticket_filter_layout_time, 1); // 今天
        confirm(filter, all, "[高 / 今天的留言]");
        // pulled to refresh, the list keeps to the filter
        today.addProperty("title", "今天的留言（已读）");
        // Although confirm pressed reset, the refresh must still use the filter last confirmed,
        // returning only the retitled ticket rather than all tickets.
        pullToRefresh(all);
        waitFor(() -> titles(all).equals("[高 / 今天的留言（已读）]"));
    }

    @Test
    public void visitorsNewTicketReachesTheListsThroughTheSocket() throws Exception {
        FragmentTicketMain hub = openTickets(signIn("li@corp.test", "agent123"));
        View unresolved = page(hub, 1);
        // The wait includes mServer.isConnected(2), so the push socket is open before the visitor
        // leaves a ticket and the push has a client to reach.
        waitFor(() -> badge(hub, 1) == 2 && titles(unresolved).equals("[物流问题 / 低 / 发票问题]"));
        waitFor(() -> mServer.isConnected(2));

        // Nothing refreshes the list here, so the badge rising to 3 and the new row at the top can
        // only come from the socket message.
        mServer.leaveTicket("t-visitor-1", "没收到货", "三天了还没到");
        waitFor(() -> badge(hub, 1) == 3 && titles(unresolved).equals("[高 / 没收到货, 物流问题 / 低 / 发票问题]"));
    }

    @Test
    public void detailLoadsTheTimelineAndStoresATextAndAQuickReply() throws Exception {
        TicketDetailActivity detail = openMyFirstTicket();
        // The timeline starts with the ticket's first message and one earlier reply.
        waitFor(() -> contents(detail).equals("[收到的商品有破损，想退货, 照片已经上传了]"));

        detail.findViewById(R.id.leave_tab_internal_layout).performClick();
        ((EditText) detail.findViewById(R.id.input_et)).setText("已安排退货");
        detail.findViewById(R.id.btn_send_text).performClick();
        // QuickRepliesActivity is not run: its result with reply_content is handed straight back,
        // and the second tap on btn_send_text sends that reply.
        detail.findViewById(R.id.btn_conversation_replies).performClick();
        Intent quickReplies = nextActivity(detail);
        assertEquals(QuickRepliesActivity.class.getName(), quickReplies.getComponent().getClassName());
        shadowOf(detail).receiveResult(quickReplies, Activity.RESULT_OK, new Intent().putExtra("reply_content", "请稍等，我帮您查询一下。"));
        detail.findViewById(R.id.btn_send_text).performClick();

        // The backend must hold both new replies after the earlier one in send order, and the
        // screen's timeline must then list the same four texts.
        waitFor(() -> replies(301).equals("[照片已经上传了, 已安排退货, 请稍等，我帮您查询一下。]"));
        waitFor(() -> contents(detail).equals("[收到的商品有破损，想退货, 照片已经上传了, 已安排退货, 请稍等，我帮您查询一下。]"));
    }

    @Test
    public void photoTakenOnTheInternalTabStaysInternalWhenTheTabChangesDuringItsUpload() throws Exception {
        TicketDetailActivity detail = openMyFirstTicket();
        waitFor(() -> contents(detail).startsWith("[收到的商品有破损"));

        // Set before the camera tap, which must produce an intent carrying an EXTRA_OUTPUT file
        // path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        detail.findViewById(R.id.leave_tab_internal_layout).performClick();
        detail.findViewById(R.id.btn_conversation_camera).performClick();
        Intent camera = nextActivity(detail);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a small file at the path the app gave the camera, doing the camera's part before
        // the OK result is returned with no data.
        Files.write(Paths.get(output.getPath()), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        // the upload's answer reaches the screen only when the main looper runs, so this tap comes first
        detail.findViewById(R.id.leave_tab_sdk_layout).performClick();

        waitFor(() -> photoReply(301) != null);
        // The stored reply must carry the tab chosen when the photo was taken, not the sdk tab
        // selected while it uploaded.
        assertEquals("internal", photoReply(301).get("type").getAsString());
    }

    @Test
    public void detailClosesResolvesReopensAndSavesCategoryCcAndAssignee() throws Exception {
        TicketDetailActivity detail = openMyFirstTicket();
        waitFor(() -> contents(detail).startsWith("[收到的商品有破损"));

        // Each more() call waits for its toast, and the status is then read straight from the
        // backend's record of ticket 301.
        more(detail, R.id.close, "工单已关闭");
        assertEquals("closed", stored(301, "status"));
        more(detail, R.id.reopen, "重新打开成功");
        assertEquals("reopen", stored(301, "status"));
        more(detail, R.id.resolved, "工单已标记为解决");
        assertEquals("processed", stored(301, "status"));

        // fromTicketInfo yields the intent for TicketTypeActivity, and the test builds that
        // activity itself from it.
        Intent type = fromTicketInfo(detail, R.id.typeLayout);
        TicketTypeActivity types = Robolectric.buildActivity(TicketTypeActivity.class, type).setup().get();
        ListView typeList = (ListView) types.findViewById(R.id.listView);
        waitFor(() -> typeList.getAdapter().getCount() == 2);
        typeList.performItemClick(null, 0, 0); // 物流问题
        // finish hands the picker's result to the detail screen, which must then store category 1
        // on the ticket.
        finish(detail, type, types);
        waitFor(() -> "1".equals(stored(301, "category_id")));

        Intent cc = fromTicketInfo(detail, R.id.ccLayout);
        TicketCCGroupActivity ccs = Robolectric.buildActivity(TicketCCGroupActivity.class, cc).setup().get();
        // Waits until group 1's agents are loaded so the agent list tapped below has its rows.
        waitFor(() -> MQApplication.getInstance().getAccessedAgentsByGourpId(1).size() == 2);
        ((ListView) ccs.findViewById(R.id.groupListView)).performItemClick(null, 0, 0); // 售前组
        ((ListView) ccs.findViewById(R.id.agentListView)).performItemClick(null, 1, 0); // 王敏
        finish(detail, cc, ccs);
        // cc is a JSON object, which stored() returns as its JSON text, so the comparison is on
        // that exact text.
        waitFor(() -> "{\"agent_groups\":[],\"agents\":[1]}".equals(stored(301, "cc")));

        Intent assignee = fromTicketInfo(detail, R.id.assignedLayout);
        TicketAssigneeGroupActivity assignees = Robolectric.buildActivity(TicketAssigneeGroupActivity.class, assignee).setup().get();
        waitFor(() -> MQApplication.getInstance().getAccessedAgentsByGourpId(2).size() == 1);
        ((ListView) assignees.findViewById(R.id.groupListView)).performItemClick(null, 1, 0); // 售后组
        ((ListView) assignees.findViewById(R.id.agentListView)).performItemClick(null, 1, 0); // 韩梅
        finish(detail, assignee, assignees);
        waitFor(() -> "3".equals(stored(301, "assignee_id")));
    }

    private FragmentTicketMain openTickets(MainActivity main) throws Exception {
        // drawer is a private field of MainActivity, so reflection fetches it; the fragment is
        // then looked up with its class name as tag once the transaction has run.
        Field drawer = MainActivity.class.getDeclaredField("drawer");
        drawer.setAccessible(true);
        ((Drawer) drawer.get(main)).setSelection(6, true); // the drawer's ticket item (IDENTIFIER_LEAVE_MESSAGE)
        String tag = FragmentTicketMain.class.getName();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (FragmentTicketMain) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The count on a hub tab's badge (drawn, not a view of its own). */
    private static int badge(FragmentTicketMain hub, int tab) throws Exception {
        SmartTabLayout tabs = (SmartTabLayout) hub.getView().findViewById(R.id.tabs);
        View tabView = ((ViewGroup) tabs.getChildAt(0)).getChildAt(tab);
        Field badge = tabView.getClass().getDeclaredField("mBadge");
        Field count = tabView.getClass().getDeclaredField("mCount");
        badge.setAccessible(true);
        count.setAccessible(true);
        // A zero mBadge means no badge is drawn, and 0 is returned whatever mCount holds.
        return badge.getInt(tabView) == 0 ? 0 : count.getInt(tabView);
    }

    /** Signs in, opens the hub and taps the first of my tickets (301). */
    private TicketDetailActivity openMyFirstTicket() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        View mine = page(openTickets(main), 0);
        waitFor(() -> titles(mine).equals("[退换货 / 高 / 退货申请]"));
        // Clicking the row's rootView starts TicketDetailActivity; nextActivity takes that intent
        // and the activity is built from it.
        list(mine).getChildAt(0).findViewById(R.id.rootView).performClick();
        return Robolectric.buildActivity(TicketDetailActivity.class, nextActivity(main)).setup().get();
    }

    /** The texts of the timeline's rows as shown (rows without a text give ""). */
    private static String contents(TicketDetailActivity detail) {
        RecyclerView list = ((SuperRecyclerView) detail.findViewById(R.id.recyclerView)).getRecyclerView();
        // A 4000-pixel height lets the whole timeline be laid out at once, so later rows are read
        // too.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.contentTv);
            texts.add(text == null ? "" : text.getText().toString());
        }
        return texts.toString();
    }

    /** The replies the stand-in holds for a ticket. */
    private String replies(long ticketId) {
        List<String> replies = new ArrayList<>();
        for (JsonElement e : mServer.ticket(ticketId).getAsJsonArray("timeline")) {
            // Only timeline entries whose action is ticket_reply are collected.
            if ("ticket_reply".equals(e.getAsJsonObject().get("action").getAsString())) replies.add(e.getAsJsonObject().get("content").getAsString());
        }
        return replies.toString();
    }

    /** The photo reply the stand-in holds for a ticket, or null. */
    private JsonObject photoReply(long ticketId) {
        for (JsonElement e : mServer.ticket(ticketId).getAsJsonArray("timeline")) {
            // has() is checked first because not every timeline entry carries content_type.
            if (e.getAsJsonObject().has("content_type") && "photo".equals(e.getAsJsonObject().get("content_type").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    private String stored(long ticketId, String key) {
        JsonElement value = mServer.ticket(ticketId).get(key);
        // Null for a missing key or JSON null, the plain string for a primitive, and JSON text
        // otherwise, so an id reads as "3" and the cc object as its JSON.
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** Taps the toolbar's "more" button and the sheet's item, and waits for the screen's word on it. */
    private static void more(TicketDetailActivity detail, int item, String toast) throws Exception {
        detail.findViewById(R.id.more).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView items = (GridView) sheet.findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Matches the menu item by id, so its position in the grid does not matter.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) items.performItemClick(null, i, item);
        }
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the title unless the client info popup shows, then a row of its ticket tab; returns the screen it opens. */
    private static Intent fromTicketInfo(TicketDetailActivity detail, int row) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup from an earlier call may still be showing; only when it is not is the title
        // tapped to open it.
        if (popup == null || !popup.isShowing()) {
            detail.findViewById(R.id.title_rl).performClick();
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the popup's window lays it out
        popup.getContentView().findViewById(row).performClick();
        return nextActivity(detail);
    }

    /** Taps the picker's 完成 and hands its answer back to the ticket screen. */
    private static void finish(TicketDetailActivity detail, Intent request, Activity picker) {
        shadowOf(picker).clickMenuItem(R.id.complete_btn);
        // The picker's own result code and intent reach the detail screen as if the picker had
        // finished.
        shadowOf(detail).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** In the filter drawer: opens a row's options, taps one and goes back to the drawer. */
    private static void choose(TicketFilterView filter, int row, int position) {
        filter.findViewById(row).performClick();
        View options = filter.findViewById(R.id.optionView);
        ((ListView) options.findViewById(R.id.listView)).performItemClick(null, position, 0);
        // backImg leaves the options list for the filter rows so the next row can be opened.
        options.findViewById(R.id.backImg).performClick();
    }

    /** The assignee row: a group (list position, after "不限"), then in it an agent or the whole group (0). */
    private static void chooseAssignee(TicketFilterView filter, int group, int agent) {
        filter.findViewById(R.id.ticket_filter_layout_assigned).performClick();
        View options = filter.findViewById(R.id.optionView);
        ((ListView) options.findViewById(R.id.listView)).performItemClick(null, group, 0);
        View agents = filter.findViewById(R.id.optionAgentView);
        ((ListView) agents.findViewById(R.id.listView)).performItemClick(null, agent, 0);
        agents.findViewById(R.id.backImg).performClick();
        // Two backs are needed: from the agent list to the group list, then from the group list to
        // the filter rows.
        options.findViewById(R.id.backImg).performClick();
    }

    /** Confirms the filter, waits for the list it gives, and starts the next filter afresh. */
    private static void confirm(TicketFilterView filter, View all, String titles) throws Exception {
        filter.findViewById(R.id.confirmTvBtn).performClick();
        waitFor(() -> titles(all).equals(titles));
        // Reset comes after the wait, so the list checked is the chosen filter's and the next call
        // starts with no filter.
        filter.findViewById(R.id.resetBtn).performClick();
    }

    private static View page(FragmentTicketMain hub, int position) {
        ViewPager pager = (ViewPager) hub.getView().findViewById(R.id.viewpager);
        // getCurrentFragment can be null for a tab not yet created; showPage waits for it before
        // calling this.
        return ((TicketPagerAdapter) pager.getAdapter()).getCurrentFragment(position).getView();
    }

    /** Taps the hub's tab and returns its page. */
    private static View showPage(FragmentTicketMain hub, int position) throws Exception {
        SmartTabLayout tabs = (SmartTabLayout) hub.getView().findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        waitFor(() -> ((TicketPagerAdapter) ((ViewPager) hub.getView().findViewById(R.id.viewpager)).getAdapter())
                .getCurrentFragment(position) != null);
        return page(hub, position);
    }

    private static RecyclerView list(View page) {
        return ((SuperRecyclerView) page.findViewById(R.id.recyclerView)).getRecyclerView();
    }

    /** Lays the list out on a 480×640 screen and reads the titles of the rows shown, in order. */
    private static String titles(View page) {
        RecyclerView list = list(page);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        // Only rows that fit in 640 pixels become children, so the string lists the rows shown,
        // not everything the adapter holds.
        list.layout(0, 0, 480, 640);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.contentTv)).getText().toString());
        }
        return titles.toString();
    }

    /** Scrolls from the top to the last row, as a person does to see more, and returns the rows the list has. */
    private static int scrollToEnd(View page) {
        list(page).scrollToPosition(0);
        titles(page);
        // Lays out at the top and then at the last row; waitFor repeats this until the loaded page
        // raises the count it returns.
        list(page).scrollToPosition(list(page).getAdapter().getItemCount() - 1);
        titles(page);
        return list(page).getAdapter().getItemCount();
    }

    /** What the pull gesture ends in: the list's refresh listener runs. */
    private static void pullToRefresh(View page) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list(page).getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
