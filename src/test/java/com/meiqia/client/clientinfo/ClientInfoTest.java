/*
 * Drives the conversation screen's visitor popup, tag picker, summary dialog and blacklist item
 * under Robolectric, checking each change both on screen and in mServer.snapshot(), the JSON state
 * of the server the app talks to. Each test signs in through BackendTestBase, opens a chat from
 * the hub or by intent through Screens, then acts on popup pages, dialogs or follow-up activities.
 * Activities the app starts are not run by themselves: the tests build each one from
 * nextActivity's intent, and feed a result back by hand where one is expected. Every asynchronous
 * answer is awaited with waitFor before asserting, and the private helpers read rows and chips as
 * drawn.
 */
package com.meiqia.client.clientinfo;

import com.meiqia.client.stroage.model.Conversation;

import static com.meiqia.client.clientinfo.Screens.chip;
import static com.meiqia.client.clientinfo.Screens.chips;
import static com.meiqia.client.clientinfo.Screens.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.ui.AddTagActivity;
import com.meiqia.client.ui.ConversationActivity;
import com.meiqia.client.ui.ConversationSummaryAddTagActivity;
import com.meiqia.client.ui.ConversationSummaryHistory;
import com.meiqia.client.ui.HistoryConversationActivity;
import com.meiqia.client.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The visitor's info popup, tags, summaries and blacklist, from the conversation screen. */
@RunWith(RobolectricTestRunner.class)
public class ClientInfoTest extends BackendTestBase {

    @Test
    public void thePopupShowsTheVisitorsAttributesAndAnEditIsSaved() throws Exception {
        // Signs in as an agent and opens the chat of the visitor with track id t-visitor-1 from
        // the hub's list.
        ConversationActivity conversation = Screens.openFromHub(signIn("li@corp.test", "agent123"), "t-visitor-1");
        // The card page is found by its tab title; the wait for the member-level row marks that
        // the visitor's attributes have arrived, since they load asynchronously.
        final ListView card = (ListView) page(showClientInfo(conversation), "名片");
        waitFor(() -> values(card).contains("会员等级：黄金"));
        JsonObject visitor = item(mServer.snapshot(), "visitors", "track_id", "t-visitor-1");
        // The first three rows must be name, phone and email in that order; the expected email is
        // read from the server's visitor record rather than written out.
        assertEquals(list("姓名：张先生", "电话：13900000001", "邮箱：" + visitor.get("email").getAsString()), values(card).subList(0, 3));

        // indexOf gives the row's adapter position because values lists every row in adapter
        // order; clicking it must open a choice dialog with exactly these two level items.
        int level = values(card).indexOf("会员等级：黄金");
        card.performItemClick(null, level, level);
        assertEquals(list("普通", "黄金"), ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems());
        // The dialog is dismissed without a choice, so the level is left as it was and the next
        // getLatestDialog is the name dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // Row 0 is the name row, as the order asserted above shows; its dialog takes free text.
        card.performItemClick(null, 0, 0);
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("张伟");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        final TextView title = (TextView) conversation.findViewById(R.id.title_tv);
        // The title is polled because the save is asynchronous; the new name must then reach both
        // the chat title and the server's visitor record.
        waitFor(() -> "张伟".equals(title.getText().toString()));
        assertEquals("张伟", item(mServer.snapshot(), "visitors", "track_id", "t-visitor-1").get("name").getAsString());

        // The remark row starts with an empty value, so name and empty content joined give exactly
        // the label string that finds it.
        int remark = values(card).indexOf("备注：");
        card.performItemClick(null, remark, remark);
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText("只在周末收货");
        input.getActionButton(DialogAction.POSITIVE).performClick();

        // The saved remark must show in the card and land in the visitor's attrs object on the
        // server, keyed by the attribute name.
        waitFor(() -> values(card).contains("备注：只在周末收货"));
        visitor = item(mServer.snapshot(), "visitors", "track_id", "t-visitor-1");
        assertEquals("只在周末收货", visitor.getAsJsonObject("attrs").get("备注").getAsString());
    }

    @Test
    public void aTagAddedAndRemovedShowsInTheConversationAndTheListAndStaysOnTheServer() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        // The hub list is taken before the chat opens so the test can later check that the hub row
        // follows the tag changes made in the chat.
        final RecyclerView hub = Screens.hubList(main);
        ConversationActivity conversation = Screens.openFromHub(main, "t-visitor-1");
        final View tags = page(showClientInfo(conversation), "标签").findViewById(R.id.tag_group);
        // The visitor starts with exactly one tag on the popup's tag page.
        assertEquals(list("意向客户"), chips(tags));
        // another chat opened meanwhile has its own popup; this popup's tags stay this chat's
        mServer.openConversation("t-visitor-2");
        Screens.openFromHub(main, "t-visitor-2");

        // The add button sits on the popup's root view rather than in the tag page, hence
        // getRootView; it starts AddTagActivity, which the test builds from the conversation's
        // next started intent.
        tags.getRootView().findViewById(R.id.add_tag_btn).performClick();
        ActivityController<AddTagActivity> adding = Robolectric.buildActivity(AddTagActivity.class,
                nextActivity(conversation)).setup();
        final RecyclerView choices = (RecyclerView) adding.get().findViewById(R.id.recycler_view);
        // The choices load asynchronously, so position 1 must have a holder before it can be
        // tapped.
        waitFor(() -> choices.findViewHolderForAdapterPosition(1) != null);
        choices.findViewHolderForAdapterPosition(1).itemView.performClick(); // 投诉
        // The popup's tag group must update while the picker is still open, before it is closed.
        waitFor(() -> chips(tags).contains("投诉"));
        adding.get().onBackPressed();
        // Driving the picker through pause, stop and destroy runs its teardown as leaving the
        // screen would.
        adding.pause().stop().destroy();

        // The hub row for t-visitor-1 must list both tags, the original one first.
        waitFor(() -> chips(hubTags(hub)).equals(list("意向客户", "投诉")));
        // tagsOnServer reads conversation 501's tags array; contains compares JSON values, so tag
        // id 2 must be stored as a number.
        assertTrue(tagsOnServer().contains(new JsonPrimitive(2)));

        // Tapping a chip asks for confirmation; the positive button must remove the tag from the
        // popup, the hub row and the server's array.
        chip(tags, "投诉").performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !chips(tags).contains("投诉"));
        waitFor(() -> chips(hubTags(hub)).equals(list("意向客户")));
        assertFalse(tagsOnServer().contains(new JsonPrimitive(2)));
    }

    @Test
    public void endAndSummarizeWritesASummaryWithTagsThatTheHistoryListsAndEdits() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        final ConversationActivity conversation = Screens.openFromHub(main, "t-visitor-1");
        // The end-and-summarize item opens a MaterialDialog whose custom form holds a tag group
        // and a text field.
        Screens.pickFromMoreSheet(conversation, R.id.end_and_summary);
        MaterialDialog summarize = (MaterialDialog) ShadowDialog.getLatestDialog();
        View form = summarize.getCustomView();
        // The form's add-tag button starts the summary tag picker for a result; Robolectric does
        // not deliver results, so the test builds the picker, finishes it and hands its result
        // intent back itself.
        form.findViewById(R.id.add_tag_btn).performClick();
        Intent pick = nextActivity(conversation);
        ActivityController<ConversationSummaryAddTagActivity> picker =
                Robolectric.buildActivity(ConversationSummaryAddTagActivity.class, pick).setup();
        final RecyclerView choices = (RecyclerView) picker.get().findViewById(R.id.recycler_view);
        // Position 2 must be laid out before it is tapped, as the choices arrive asynchronously.
        waitFor(() -> choices.findViewHolderForAdapterPosition(2) != null);
        choices.findViewHolderForAdapterPosition(2).itemView.performClick(); // 老客户
        picker.get().finish();
        // receiveResult passes the picker's result intent with RESULT_OK to the conversation,
        // which must fill the form's tag group from it.
        shadowOf(conversation).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        assertEquals(list("老客户"), chips(form.findViewById(R.id.tag_group)));
        ((EditText) form.findViewById(R.id.edit)).setText("客户询问发货时间，已答复");
        summarize.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming saves the summary; the test waits until the chat screen finishes before
        // reading the server state.
        waitFor(conversation::isFinishing);

        JsonObject state = mServer.snapshot();
        JsonObject summary = item(state, "summaries", "conv_id", "501");
        assertEquals("客户询问发货时间，已答复", summary.get("content").getAsString());
        // tag_ids is compared as JSON text, so it must be an array holding exactly the one id 3.
        assertEquals("[3]", summary.get("tag_ids").toString());
        // Ending must also stamp ended_on on conversation 501's server record.
        assertTrue(item(state, "conversations", "id", "501").has("ended_on"));

        // The ended conversation, opened from the history, leads to the visitor's summaries.
        shadowOf(main).clickMenuItem(R.id.recent_btn);
        // The history screen is built from the intent that the hub's recent_btn menu item started.
        HistoryConversationActivity history = Robolectric.buildActivity(HistoryConversationActivity.class,
                nextActivity(main)).setup().get();
        final RecyclerView ended = ((SuperRecyclerView) history.findViewById(R.id.list)).getRecyclerView();
        // The adapter is only set after the first load, so both checks are needed before searching
        // it for t-visitor-1.
        waitFor(() -> ended.getAdapter() != null && Screens.find(ended, "t-visitor-1") != null);
        // The first conversation shown is opened by a simulated tap on its row.
        final ConversationActivity read = Screens.open(history, ended, Screens.conversations(ended).get(0));
        final TextView label = (TextView) read.findViewById(R.id.view_finish_view);
        // The ended-chat label becomes visible once the conversation's state loads; tapping it
        // starts the summary history screen.
        waitFor(() -> label.getVisibility() == View.VISIBLE);
        label.performClick();
        ActivityController<ConversationSummaryHistory> summaries = Robolectric.buildActivity(ConversationSummaryHistory.class,
                nextActivity(read)).setup();
        final RecyclerView rows = (RecyclerView) summaries.get().findViewById(R.id.recycler_view);
        // The summary row is awaited, then must show the saved text and its single tag.
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        final View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("客户询问发货时间，已答复", ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals(list("老客户"), chips(row.findViewById(R.id.tag_group)));

        // The edit icon opens a dialog with the same custom form, whose text is replaced and
        // saved.
        row.findViewById(R.id.edit_iv).performClick();
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.getCustomView().findViewById(R.id.edit)).setText("已发货，单号已告知");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // The holder is looked up again inside the wait because the list may rebind its rows after
        // the save.
        waitFor(() -> "已发货，单号已告知".equals(((TextView) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.content)).getText().toString()));
        assertEquals("已发货，单号已告知", item(mServer.snapshot(), "summaries", "conv_id", "501").get("content").getAsString());
    }

    @Test
    public void blacklistingTheVisitorHidesTheInputBarAlsoInTheReopenedChatUntilRemoved() throws Exception {
        // Signs in as the admin, whose hub loads the admin's own active conversations.
        MainActivity main = signIn("admin@corp.test", "admin123");
        // the hub's first load of my conversations is in, so the new one is not overtaken by it
        waitFor(() -> ConversationManager.getInstance().isLoadActiveConversation());
        // The server opens a chat for t-visitor-2, and the manager's active list must hold it
        // before its ids can be put into the intent.
        mServer.openConversation("t-visitor-2");
        waitFor(() -> ConversationManager.getInstance().getActiveConversationByTrackId("t-visitor-2") != null);
        Conversation row = ConversationManager.getInstance().getActiveConversationByTrackId("t-visitor-2");
        // the extras a row of the hub passes (CustomerListAdapter)
        Intent open = new Intent(main, ConversationActivity.class).putExtra("track_id", row.getTrack_id()).putExtra("id", row.getId())
                .putExtra("isColleagues", false).putExtra("isHistoryConversation", false);
        // The chat is built straight from the intent, without tapping a hub row.
        final ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        final View inputBar = conversation.findViewById(R.id.reply_bottom);
        final TextView state = (TextView) conversation.findViewById(R.id.view_finish_view);
        // The input bar shows once the chat has loaded for a visitor not on the blacklist.
        waitFor(() -> inputBar.getVisibility() == View.VISIBLE);

        // The blacklist item asks in a platform AlertDialog, which confirm() accepts.
        Screens.pickFromMoreSheet(conversation, R.id.black_list);
        confirm();
        // After blacklisting, the input bar must hide, the state label must show the blacklist
        // text and the server must get an entry keyed by the track id.
        waitFor(() -> inputBar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(conversation.getString(R.string.blacklist_state), state.getText().toString());
        waitFor(() -> item(mServer.snapshot(), "blacklist", "track_id", "t-visitor-2") != null);

        // the chat opened again: the blacklist's answer comes before the menu is made (the window is shown)
        ActivityController<ConversationActivity> again = Robolectric.buildActivity(ConversationActivity.class, open)
                .create().start().postCreate(null).resume();
        // The label is checked before visible(), so the blacklist answer is seen while the window
        // is not yet shown.
        final TextView againState = (TextView) again.get().findViewById(R.id.view_finish_view);
        waitFor(() -> conversation.getString(R.string.blacklist_state).equals(againState.getText().toString()));
        // visible() shows the window and makes the menu, after which the input bar must still end
        // up hidden.
        final View againBar = again.visible().get().findViewById(R.id.reply_bottom);
        waitFor(() -> againBar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, againState.getVisibility());

        // Picking the same item again on the reopened chat takes the visitor off the blacklist.
        Screens.pickFromMoreSheet(again.get(), R.id.black_list);
        confirm();
        waitFor(() -> againBar.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, againState.getVisibility());
        // item returns null when no blacklist entry has this track id, so the server entry must be
        // gone.
        assertEquals(null, item(mServer.snapshot(), "blacklist", "track_id", "t-visitor-2"));
    }

    /**
     * Tapping the title bar opens the visitor popup as a PopupWindow; Robolectric keeps the latest
     * one, whose content holds the ViewPager of pages.
     */
    private static ViewPager showClientInfo(ConversationActivity conversation) {
        conversation.findViewById(R.id.title_rl).performClick();
        return (ViewPager) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.viewpager);
    }

    /** The popup's page under the tab (the popup is not in a window here, so the page is drawn apart). */
    private static View page(ViewPager pager, String title) {
        // Tabs are matched by the adapter's page title; instantiateItem into a throwaway
        // FrameLayout builds that page's view, and an unknown title throws.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(pager.getAdapter().getPageTitle(i))) {
                return (View) pager.getAdapter().instantiateItem(new FrameLayout(pager.getContext()), i);
            }
        }
        throw new AssertionError("no page " + title);
    }

    /** The popup list's rows as drawn, name and content. */
    private static List<String> values(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew by getView with no recycled view, so its text follows the
            // adapter's current data; name and content are joined with no separator.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.name)).getText().toString() + ((TextView) row.findViewById(R.id.content)).getText());
        }
        return rows;
    }

    /**
     * Finds t-visitor-1's row in the hub list, scrolling it into view, and returns the row's tag
     * group.
     */
    private View hubTags(RecyclerView hub) throws Exception {
        return Screens.row(hub, Screens.find(hub, "t-visitor-1")).findViewById(R.id.tag_group);
    }

    private JsonArray tagsOnServer() {
        // Conversation 501's tags on the server, an array of numeric tag ids.
        return item(mServer.snapshot(), "conversations", "id", "501").getAsJsonArray("tags");
    }

    private static void confirm() {
        // Accepts the latest platform AlertDialog, which is not a MaterialDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static List<String> list(String... names) {
        // An ArrayList, so assertEquals compares element by element with the lists the helpers
        // return.
        List<String> list = new ArrayList<>();
        for (String name : names) list.add(name);
        return list;
    }
}
