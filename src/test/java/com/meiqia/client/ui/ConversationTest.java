/*
 * Drives the chat screen for one visitor under Robolectric. Each test first calls openChat, which
 * signs agent li in, has the server open a conversation for VISITOR, and launches
 * ConversationActivity with the extras a list row passes. The test then acts through the views and
 * checks two things: the texts the message list shows, and what the server recorded for the
 * visitor or the conversation. mChat and mConvId are set only by openChat and are read by every
 * helper, so openChat must run before any of them. Gallery and Microphone replace the device's
 * media store and recorder for the photo and voice test.
 */
package com.meiqia.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.meiqiasdk.activity.MQPhotoPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.ConversationRoutes;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The chat with one visitor, opened from li's active conversations, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends BackendTestBase {
    /**
     * Track id of the one visitor in every test: openChat, last and the server's visitorSees all
     * key on it.
     */
    private static final String VISITOR = "t-app-1";

    /**
     * Set by openChat; every screen helper reads its views, so they fail with a null pointer if
     * called before openChat.
     */
    private ConversationActivity mChat;
    /**
     * Server-side id of the conversation openChat created; conversation() reads it back, and the
     * history lookup narrows it to int.
     */
    private long mConvId;

    // ---- the jobs ----

    @Test
    public void openingLoadsTheMessagesOlderOnesOnPullAndNewOnesAsTheyCome() throws Exception {
        // The visitor writes this before the activity starts, so it is part of the first page the
        // screen loads.
        openChat("耳机又坏了");
        assertTrue(shown().contains("耳机又坏了"));
        // This text is not in the first load; it only appears once the pull below brings in the
        // older page.
        assertFalse(shown().contains("请重新配对一下蓝牙"));

        pull();
        // shown() joins visible texts with '|' in row order, so this contains-check also proves
        // the two older texts are adjacent and in this order.
        waitFor(() -> shown().contains("上次买的耳机没声音|请重新配对一下蓝牙|"));
        assertTrue(shown().indexOf("请重新配对一下蓝牙") < shown().indexOf("耳机又坏了"));

        // Arrives while the screen is open, so it must be pushed into the list rather than loaded.
        mServer.visitorMessage(VISITOR, "能换一个吗");
        waitFor(() -> shown().contains("能换一个吗"));
    }

    @Test
    public void sentTextIsStoredAndReachesTheVisitorAndEmptyInputSendsNothing() throws Exception {
        openChat();
        // Whitespace-only input: the checks expect the field cleared and nothing delivered to the
        // visitor.
        send("  ");
        assertEquals("", input().getText().toString());
        assertTrue(ConversationRoutes.visitorSees(mServer, VISITOR).isEmpty());

        send("您好，在的");
        // last returns null until the visitor has received anything, so this waits for the first
        // delivery.
        waitFor(() -> last(VISITOR) != null);
        assertEquals("您好，在的", last(VISITOR).get("content").getAsString());
        assertEquals("text", last(VISITOR).get("content_type").getAsString());
        // sending() is true while any visible ProgressBar remains in the list, so this waits for
        // the sent row to finish.
        waitFor(() -> shown().contains("您好，在的") && !sending());
        assertEquals("", input().getText().toString());
    }

    @Test
    @Config(shadows = Microphone.class)
    public void pickedImageAndRecordedVoiceAreUploadedThenSentAsTheirType() throws Exception {
        // A small file in the app's cache dir; its bytes are compared after upload to prove the
        // picked file is what was sent.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // Registers Gallery under the "media" authority, so the picker's image queries reach it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The one path the picker will list, so grid position 0 below is this file.
        Gallery.sPaths = Arrays.asList(photo.getAbsolutePath());
        openChat();

        click(R.id.btn_conversation_photo);
        mChat.findViewById(R.id.iv_photo_keyboard_gallery).performClick();
        // Robolectric does not launch the started activity, so its intent is replayed into a
        // picker built by hand, and the picker's result is later fed back to mChat.
        Intent pick = nextActivity(mChat);
        MQPhotoPickerActivity picker = Robolectric.buildActivity(MQPhotoPickerActivity.class, pick).setup().get();
        AdapterView<?> grid = picker.findViewById(R.id.mq_stub_photo_picker_grid);
        grid.performItemClick(null, 0, 0);
        picker.findViewById(R.id.mq_stub_photo_picker_submit).performClick();
        shadowOf(mChat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(() -> last(VISITOR) != null);
        JsonObject image = last(VISITOR);
        assertEquals("photo", image.get("content_type").getAsString());
        // The sent message's content is the key ConversationRoutes.uploaded resolves to stored
        // bytes; they must equal the file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), ConversationRoutes.uploaded(mServer, image.get("content").getAsString())));

        click(R.id.btn_conversation_voice);
        View talk = mChat.findViewById(R.id.keyboard_voice_btn);
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Moves the main looper's clock three seconds between press and release, so the hold lasts
        // that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        // last(VISITOR) is still the photo until the voice arrives, so this waits on the type
        // rather than on null.
        waitFor(() -> "audio".equals(last(VISITOR).get("content_type").getAsString()));
        // Microphone.stop wrote SOUND to the recorder's output file, so the uploaded bytes must be
        // exactly SOUND.
        assertTrue(Arrays.equals(Microphone.SOUND, ConversationRoutes.uploaded(mServer, last(VISITOR).get("content").getAsString())));
        waitFor(() -> !sending());
    }

    @Test
    public void quickRepliesListTheGroupsATextOneFillsTheInputARichOneIsSent() throws Exception {
        openChat();
        click(R.id.btn_conversation_replies);
        Intent open = nextActivity(mChat);
        QuickRepliesActivity replies = Robolectric.buildActivity(QuickRepliesActivity.class, open).setup().visible().get();
        // The replies load asynchronously; waiting for the last expected entry means the whole
        // list is in.
        waitFor(() -> texts(replies.findViewById(R.id.list)).contains("活动介绍"));
        String listed = texts(replies.findViewById(R.id.list));
        // The full row texts in display order, joined with '|'; the message carries the actual
        // listing on failure.
        assertTrue(listed, listed.contains("我的回复|稍等|常用问候|欢迎|结束语|活动介绍|双十二活动"));
        // A text reply returns to the chat and only fills the input: nothing is sent, which the
        // exact input check shows.
        tapText(replies.findViewById(R.id.list), "稍等");
        shadowOf(mChat).receiveResult(open, shadowOf(replies).getResultCode(), shadowOf(replies).getResultIntent());
        assertEquals("请稍等，我帮您查询一下。", input().getText().toString());

        click(R.id.btn_conversation_replies);
        open = nextActivity(mChat);
        QuickRepliesActivity again = Robolectric.buildActivity(QuickRepliesActivity.class, open).setup().visible().get();
        waitFor(() -> texts(again.findViewById(R.id.list)).contains("双十二活动"));
        tapText(again.findViewById(R.id.list), "双十二活动");
        // A rich reply opens a display screen from the replies screen; its result goes back to
        // `again` first and then to mChat, mirroring the real return order.
        Intent show = nextActivity(again);
        QuickRepliesRichTextDisplayActivity display = Robolectric.buildActivity(QuickRepliesRichTextDisplayActivity.class, show).setup().get();
        display.findViewById(R.id.send_btn).performClick();
        shadowOf(again).receiveResult(show, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
        shadowOf(mChat).receiveResult(open, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        waitFor(() -> last(VISITOR) != null);
        assertEquals("rich_text", last(VISITOR).get("content_type").getAsString());
        // For rich text, the HTML travels in extra.content, not in the top-level content.
        assertEquals("<p><b>双十二</b>全场八折</p>", last(VISITOR).getAsJsonObject("extra").get("content").getAsString());
    }

    @Test
    public void internalNoteAndMentionStayAmongAgentsAndRemindTheColleague() throws Exception {
        openChat();
        // A second agent signs in over plain HTTP, outside the app, so there is a colleague to
        // mention.
        colleagueSignsIn("admin@corp.test", "admin123");
        // Switches the input to internal mode, so the next send becomes an internal note and not a
        // visitor message.
        click(R.id.internal_layout);
        send("这位客户是老会员");
        // notes() keeps only messages of type "internal", in server order.
        waitFor(() -> notes().size() == 1);
        assertEquals("这位客户是老会员", notes().get(0).get("content").getAsString());

        // Typing "@" opens the agent picker dialog.
        input().setText("@");
        // the agent picker, not the update notice the hub may have shown before it
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class) != null);
        RecyclerView agents = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // The picker lists exactly one row.
        assertEquals("王敏|", texts(agents));
        tapText(agents, "王敏");
        waitFor(() -> notes().size() == 2 && conversation().has("reminds"));
        // The mention is stored as a second internal note whose text differs from the picker's row
        // label.
        assertEquals("@小王", notes().get(1).get("content").getAsString());
        // The reminder names agent id 1, the same id the transfer test expects for this colleague.
        assertEquals(1, conversation().getAsJsonArray("reminds").get(0).getAsJsonObject().get("agent_id").getAsLong());
        // Neither the note nor the mention reached the visitor.
        assertTrue(ConversationRoutes.visitorSees(mServer, VISITOR).isEmpty());
    }

    @Test
    public void invitedToRateThenEndedTheConversationMovesToHistory() throws Exception {
        openChat();
        click(R.id.btn_conversation_rating);
        // The rating button asks for confirmation first; the positive button sends the invitation.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown().contains("已邀请访客评价"));
        // The visitor's last item is an action record carrying "action", not a content message.
        assertEquals("invite_evaluation", last(VISITOR).get("action").getAsString());

        // Closing goes through the toolbar's "more" sheet, matched by its localized title.
        sheet(getString(R.string.close_conversation));
        waitFor(() -> mChat.isFinishing());
        // ConversationManager looks conversations up by int id, hence the narrowing cast of the
        // server's long id.
        Conversation mine = ConversationManager.getInstance().getHistoryConversationByConversationId((int) mConvId);
        assertTrue(mine != null && ConversationManager.getInstance().getActiveConversationByTrackId(VISITOR) == null);
        // The server must have stamped ended_on; it is JSON null while the conversation is open.
        assertFalse(conversation().get("ended_on").isJsonNull());
    }

    @Test
    public void transferredToAnOnlineColleagueTheConversationLeavesMyList() throws Exception {
        openChat();
        colleagueSignsIn("admin@corp.test", "admin123");
        sheet(getString(R.string.redirect_to_other_agent));
        // The transfer dialog is recognized by containing a RecyclerView of agents.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class) != null);
        tapText(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class), "王敏");
        waitFor(() -> mChat.isFinishing());
        assertNull(ConversationManager.getInstance().getActiveConversationByTrackId(VISITOR));
        // The server now assigns the conversation to agent 1, the colleague chosen.
        assertEquals(1, conversation().get("agent_id").getAsLong());
    }

    // ---- acting on the screen ----

    /**
     * A visitor of the app channel starts a chat with li and writes what is given; li opens it from the active
     * conversations.
     */
    private void openChat(String... visitorSays) throws Exception {
        // Clears ConversationManager's cache so the lookups by VISITOR below only see what this
        // test's sign-in loads.
        ConversationManager.getInstance().clearCversationCache();
        signIn("li@corp.test", "agent123");
        waitFor(() -> mServer.isConnected(2));
        // the hub's first load of my conversations is in, so a new one is not overtaken by it
        waitFor(() -> ConversationManager.getInstance().isLoadActiveConversation());
        // Opened only after the first load, as the comment above explains; the returned JSON's id
        // becomes mConvId.
        mConvId = mServer.openConversation(VISITOR).get("id").getAsLong();
        waitFor(() -> ConversationManager.getInstance().getActiveConversationByTrackId(VISITOR) != null);
        // Each text is sent before the activity exists, so all of them are in its first load; with
        // no arguments, the chat opens with none.
        for (String text : visitorSays) mServer.visitorMessage(VISITOR, text);
        Conversation row = ConversationManager.getInstance().getActiveConversationByTrackId(VISITOR);
        // the extras a row of the active list passes (CustomerListAdapter)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("track_id", row.getTrack_id()).putExtra("id", row.getId())
                .putExtra("isColleagues", false).putExtra("isHistoryConversation", false);
        // visible() attaches the window, which the measuring in texts() and the dialogs need.
        mChat = Robolectric.buildActivity(ConversationActivity.class, intent).setup().visible().get();
        // The list counts as loaded once it has at least one row.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    private void colleagueSignsIn(String email, String password) throws Exception {
        // A bare sign-in POST; the response is closed unread, since only the server-side session
        // matters.
        new OkHttpClient().newCall(new Request.Builder().url(mServer.url() + "/sign_in")
                .post(RequestBody.create(MediaType.parse("application/json"),
                        "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}")).build()).execute().close();
    }

    private EditText input() {
        return (EditText) mChat.findViewById(R.id.input_et);
    }

    private void send(String text) {
        input().setText(text);
        click(R.id.btn_send_text);
    }

    private void click(int id) {
        mChat.findViewById(id).performClick();
        // Runs the main-thread work the click posted, so effects are in place when click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an entry of the toolbar's "more" sheet. */
    private void sheet(String title) {
        mChat.findViewById(R.id.more).performClick();
        // The sheet is the latest dialog; its GridView's adapter items are MenuItems, matched by
        // title.
        GridView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                return;
            }
        }
        // Reached only when no entry has that title.
        throw new AssertionError("no sheet entry " + title);
    }

    /**
     * Pulls the list down from its top. Robolectric draws no frames, so the spinner's animation, at whose end
     * the pull reports, never ends: the test calls the listener the pull reports to.
     */
    private void pull() throws Exception {
        // The SwipeRefreshLayout is the first child of the SuperRecyclerView with id list.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) ((ViewGroup) mChat.findViewById(R.id.list)).getChildAt(0);
        // A disabled pull would never reach the listener, so the test requires it enabled.
        assertTrue(swipe.isEnabled());
        // Reads the support library's private listener field by reflection and calls it directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now, at point (10,10) with no meta state.
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    // ---- reading the screen and the server ----

    private RecyclerView list() {
        return ((SuperRecyclerView) mChat.findViewById(R.id.list)).getRecyclerView();
    }

    private String shown() {
        return texts(list());
    }

    private boolean sending() {
        // Only a visible ProgressBar counts; hidden ones left in recycled rows are ignored.
        return has(list(), android.widget.ProgressBar.class);
    }

    /** The texts of a list's rows, laid out tall enough that every row is bound. */
    private static String texts(View list) {
        // An exact 1080 by 20000 measure and layout make the RecyclerView bind rows far beyond a
        // phone's screen, so off-screen rows appear too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        StringBuilder texts = new StringBuilder();
        collect(list, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Only the view's own visibility is checked; each visible text is followed by '|', so two
        // rows "a" and "b" give "a|b|".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void tapText(View list, String text) {
        // Lays the list out first so the target row is bound.
        texts(list);
        View hit = findText(list, text);
        while (!hit.isClickable()) hit = (View) hit.getParent();
        hit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        // Depth-first, the first exact match wins, whatever its visibility.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = findText(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static boolean has(View view, Class<?> type) {
        // Matches only a visible view of the type, depth-first.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (has(((ViewGroup) view).getChildAt(i), type)) return true;
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Returns the first view of the type in depth-first order, visible or not.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T hit = find(((ViewGroup) view).getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private JsonObject conversation() {
        return ConversationRoutes.conversation(mServer, mConvId);
    }

    private JsonObject last(String trackId) {
        List<JsonObject> seen = ConversationRoutes.visitorSees(mServer, trackId);
        // The newest item the visitor has received, or null when there is none yet.
        return seen.isEmpty() ? null : seen.get(seen.size() - 1);
    }

    private List<JsonObject> notes() {
        List<JsonObject> notes = new ArrayList<>();
        // Walks the conversation's messages and keeps those whose type is "internal", in order.
        for (JsonElement m : conversation().getAsJsonArray("messages")) {
            if ("internal".equals(m.getAsJsonObject().get("type").getAsString())) notes.add(m.getAsJsonObject());
        }
        return notes;
    }

    // ---- the device around the app ----

    /** The media store with the test's pictures. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test sets it before the provider is queried; it keeps its value across
         * tests.
         */
        static List<String> sPaths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One DATA column with a row per path, ignoring projection, selection and sort order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : sPaths) cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports a PNG type; the write methods below change nothing.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A recorder that hears a few bytes of sound: Robolectric's writes no file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * The bytes the voice test expects the app to upload.
         */
        static final byte[] SOUND = "#!AMR\n voice".getBytes();

        @Implementation
        @Override
        protected void stop() {
            // Runs the shadow's own stop first, then writes SOUND to the output path the app set;
            // an I/O failure surfaces as IllegalStateException.
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(SOUND);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
