/*
 * Shared paths through the conversation screens for the Robolectric tests: finding the hub's list
 * of the agent's own conversations, reading its conversations and rows, tapping a row to start
 * ConversationActivity, reading tag chips, picking from the more sheet and looking up records in
 * the server's JSON state. CustomerListAdapter's conversation list mixes CustomerTime day headers
 * with conversations; conversations() and find() skip the headers, while row() uses raw adapter
 * positions that include them. Helpers that wait use BackendTestBase.waitFor, so they run the main
 * looper and fail after its timeout.
 */
package com.meiqia.client.clientinfo;

import static com.meiqia.client.BackendTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.R;
import com.meiqia.client.model.CustomerTime;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.ui.ConversationActivity;
import com.meiqia.client.ui.MainActivity;
import com.meiqia.client.ui.adapter.CustomerListAdapter;
import com.meiqia.client.ui.fragment.conversation.ConversationMineFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Ways through the conversation screens shared by the visitor-info and history tests. */
public final class Screens {

    /**
     * Static helpers only; no instances are made.
     */
    private Screens() {
    }

    /** The hub's list of the agent's own conversations (the hub's first page). */
    public static RecyclerView hubList(MainActivity main) throws Exception {
        // The hub is the fragment in fragment_container; its child pages are searched and the
        // first ConversationMineFragment found is used.
        Fragment hub = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment page : hub.getChildFragmentManager().getFragments()) {
            if (page instanceof ConversationMineFragment) {
                final RecyclerView list = ((SuperRecyclerView) page.getView().findViewById(R.id.list)).getRecyclerView();
                // The adapter is only set after the first load, so callers get a list that can be
                // read.
                waitFor(() -> list.getAdapter() != null);
                return list;
            }
        }
        throw new AssertionError("no conversation list on the hub");
    }

    /** The conversations a list shows, without its day headers. */
    public static List<Conversation> conversations(RecyclerView list) {
        List<Conversation> shown = new ArrayList<>();
        // Day headers are CustomerTime entries in the same list; dropping them leaves the
        // conversations in display order.
        for (Conversation c : ((CustomerListAdapter) list.getAdapter()).getConversationList()) {
            if (!(c instanceof CustomerTime)) shown.add(c);
        }
        return shown;
    }

    /** The row of a list that shows the given conversation, laid out. */
    public static View row(final RecyclerView list, Conversation conversation) throws Exception {
        // indexOf runs on the full list including headers, so it matches adapter positions; a
        // conversation not in the list gives -1, whose holder never appears, and the wait times
        // out.
        final int position = ((CustomerListAdapter) list.getAdapter()).getConversationList().indexOf(conversation);
        // Scrolling first gets the row laid out, since rows off screen have no holder.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a list row as a finger does (the rows answer single taps) and opens the conversation it starts. */
    public static ConversationActivity open(Activity host, RecyclerView list, Conversation conversation) throws Exception {
        // A down and an up at (5, 5), 50 ms apart, are dispatched to the row's swipe layout
        // instead of calling performClick.
        View swipe = row(list, conversation).findViewById(R.id.recyclerview_swipe);
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Every started intent is drained and the last one naming ConversationActivity is kept; if
        // none does, intent stays null.
        Intent intent = null, next;
        while ((next = shadowOf(host).getNextStartedActivity()) != null) {
            // the row's, the chat screen started last
            if (next.getComponent() != null && ConversationActivity.class.getName().equals(next.getComponent().getClassName())) intent = next;
        }
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    /** Opens the visitor's conversation from the hub's list. */
    public static ConversationActivity openFromHub(MainActivity main, final String trackId) throws Exception {
        final RecyclerView list = hubList(main);
        // Waits until a conversation with the track id is listed, then looks it up again for the
        // tap.
        waitFor(() -> find(list, trackId) != null);
        return open(main, list, find(list, trackId));
    }

    public static Conversation find(RecyclerView list, String trackId) {
        // Returns the first conversation, headers excluded, whose track id equals trackId, or null
        // when none does.
        for (Conversation c : conversations(list)) {
            if (trackId.equals(c.getTrack_id())) return c;
        }
        return null;
    }

    /** The names on a tag group's chips. */
    public static List<String> chips(View tagGroup) {
        List<String> names = new ArrayList<>();
        // Each child of the group is read as a TextView; the names come in child order.
        ViewGroup group = (ViewGroup) tagGroup;
        for (int i = 0; i < group.getChildCount(); i++) {
            names.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return names;
    }

    public static View chip(View tagGroup, String name) {
        // Returns the first chip whose text equals the name exactly, and throws when none does.
        ViewGroup group = (ViewGroup) tagGroup;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (name.equals(((TextView) group.getChildAt(i)).getText().toString())) return group.getChildAt(i);
        }
        throw new AssertionError("no tag " + name);
    }

    /** Opens the conversation screen's "more" sheet and picks the item. */
    public static void pickFromMoreSheet(ConversationActivity conversation, int itemId) {
        // The more button opens a sheet dialog; its item list is found by walking the dialog
        // window's decor view.
        conversation.findViewById(R.id.more).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AdapterView<?> items = findAdapterView(sheet.getWindow().getDecorView());
        // Items are matched by MenuItem id, not by position; performItemClick runs the sheet's
        // item listener, and a missing id throws.
        for (int position = 0; position < items.getCount(); position++) {
            Object item = items.getItemAtPosition(position);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                items.performItemClick(null, position, items.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("the sheet has no such item");
    }

    private static AdapterView<?> findAdapterView(View view) {
        // Depth-first search that returns the first AdapterView found, or null.
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The item of a list in the stand-in's state whose key has the value. */
    public static JsonObject item(JsonObject state, String list, String key, String value) {
        // Values are compared through getAsString, so a numeric id such as 501 matches the string
        // "501"; null comes back when no entry matches.
        for (JsonElement e : state.getAsJsonArray(list)) {
            if (value.equals(e.getAsJsonObject().get(key).getAsString())) return e.getAsJsonObject();
        }
        return null;
    }
}
