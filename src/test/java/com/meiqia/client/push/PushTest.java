/*
 * Sends the broadcasts that the Xiaomi and Huawei push receivers and the help-chat receiver listen
 * for, then checks what the app stored or started. signInWithVisitorWriting gives VISITOR a live
 * conversation holding one message. It then drains started activities so that the next
 * getNextStartedActivity call returns only what a tap launched. openedChat and openedTicket
 * consume that intent, assert its target class and id extra, and build the screen. texts and
 * collect flatten a laid-out list into pipe-separated text for substring checks.
 */
package com.meiqia.client.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.ui.ConversationActivity;
import com.meiqia.client.ui.LoginActivity;
import com.meiqia.client.ui.MainActivity;
import com.meiqia.client.ui.TicketDetailActivity;
import com.meiqia.client.utils.SharedPref;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Vendor push, as the push services hand it to the app's receivers, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends BackendTestBase {
    /**
     * The track id of the visitor whose conversation is opened; conversation pushes may carry it
     * as track_id.
     */
    private static final String VISITOR = "t-app-1";

    /**
     * The Robolectric application that sends the broadcasts and records started activities.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    // ---- the jobs ----

    @Test
    public void miPushRegistrationKeepsTheIdAndAliasAndTappedMessagesOpenTheConversationOrTicket() throws Exception {
        long convId = signInWithVisitorWriting("耳机又坏了");
        // the app registered at start; the service answered with an id, which the login uploaded
        assertNotNull(MiPushClient.getRegId(mApp));
        // A set-alias command result with argument agent-2, in the form the command-result
        // receiver is sent.
        MiPushCommandMessage alias = new MiPushCommandMessage();
        alias.setCommand("set-alias");
        alias.setCommandArguments(Arrays.asList("agent-2"));
        mApp.sendBroadcast(new Intent("com.xiaomi.mipush.COMMAND_RESULT").putExtra("key_command", alias));
        waitFor(() -> MiPushClient.getAllAlias(mApp).contains("agent-2"));

        miPushTapped("action", "conversation", "conversation_id", String.valueOf(convId), "track_id", VISITOR);
        assertTrue(openedChat(convId).contains("耳机又坏了"));

        // Ticket 301 comes from the seed data; only the started intent's class and ticket_id are
        // checked.
        miPushTapped("action", "ticket", "ticket_id", "301");
        openedTicket(301);
    }

    @Test
    public void huaweiTokenIsSavedAndATappedNotificationOpensTheConversationOrTicket() throws Exception {
        long convId = signInWithVisitorWriting("能换一个吗");
        // the login asked for a token; the receiver saved the one the service handed it
        waitFor(() -> SharedPref.getInstance().getHuaweiToken() != null);

        // The Huawei payload is a JSON array of one object. Here conversation_id and track_id are
        // strings, while the ticket push below passes ticket_id as a number.
        huaweiTapped("[{\"action\":\"conversation\",\"conversation_id\":\"" + convId + "\",\"track_id\":\"" + VISITOR + "\"}]");
        assertTrue(openedChat(convId).contains("能换一个吗"));

        huaweiTapped("[{\"action\":\"ticket\",\"ticket_id\":301}]");
        openedTicket(301);
    }

    @Test
    public void helpChatMessageRaisesTheUnreadCountAndTheLoginScreensRedCircle() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login screen is built from the intent the launcher activity started, which
        // nextActivity supplies.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextActivity(launcher)).setup().get();
        View redCircle = login.findViewById(R.id.mq_red_circle);
        // A baseline read, so the check holds whatever count earlier tests left stored.
        int before = SharedPref.getInstance().getUnReadHelpMsgCount();

        mApp.sendBroadcast(new Intent("new_msg_received_action"));
        waitFor(() -> redCircle.getVisibility() == View.VISIBLE);
        // One broadcast must raise the stored count by exactly one.
        assertEquals(before + 1, SharedPref.getInstance().getUnReadHelpMsgCount());
    }

    // ---- faults the jobs rest on ----

    @Test
    public void tappedPushWithoutTrackIdOpensTheConversationItNamesNotTheLastOneOpened() throws Exception {
        long convId = signInWithVisitorWriting("在吗");
        miPushTapped("action", "conversation", "conversation_id", String.valueOf(convId), "track_id", VISITOR);
        openedChat(convId);
        // li's other open chat (seed), named by its id alone
        miPushTapped("action", "conversation", "conversation_id", "501");
        String shown = openedChat(501);
        assertTrue(shown.contains("你好，我想咨询一下发货时间"));
        // Text from the previously opened chat must not show up in this one.
        assertFalse(shown.contains("在吗"));
    }

    // ---- helpers ----

    private long signInWithVisitorWriting(String text) throws Exception {
        // Empties the shared ConversationManager cache, so conversations from an earlier test
        // cannot satisfy the waits below.
        ConversationManager.getInstance().clearCversationCache();
        signIn("li@corp.test", "agent123");
        // Waits until the server reports agent 2, the signed-in agent, as connected; only then can
        // the new conversation reach the app.
        waitFor(() -> mServer.isConnected(2));
        // the hub's first load of my conversations is in, so a new one is not overtaken by it
        waitFor(() -> ConversationManager.getInstance().isLoadActiveConversation());
        // openConversation returns the conversation's JSON, and its id is what the pushes name.
        long convId = mServer.openConversation(VISITOR).get("id").getAsLong();
        mServer.visitorMessage(VISITOR, text);
        // Once the manager finds the conversation by track id, the app has received it.
        waitFor(() -> ConversationManager.getInstance().getActiveConversationByTrackId(VISITOR) != null);
        while (shadowOf(mApp).getNextStartedActivity() != null) ;
        return convId;
    }

    private void miPushTapped(String... extras) throws Exception {
        Map<String, String> map = new HashMap<>();
        // Extras come as key/value pairs: ("action","ticket","ticket_id","301") gives
        // {action=ticket, ticket_id=301}. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < extras.length; i += 2) map.put(extras[i], extras[i + 1]);
        MiPushMessage message = new MiPushMessage();
        message.setExtra(map);
        mApp.sendBroadcast(new Intent("com.xiaomi.mipush.MESSAGE_CLICKED").putExtra("key_message", message));
        // Runs the main looper's queued work, so the receiver handles the broadcast and starts its
        // activity before the caller looks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void huaweiTapped(String pushMsg) {
        mApp.sendBroadcast(new Intent("com.huawei.intent.action.PUSH")
                .putExtra("event_type", "NOTIFICATION_OPENED").putExtra("pushMsg", pushMsg));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Builds the chat screen the receiver started and returns the texts of its rows once loaded. */
    private String openedChat(long convId) throws Exception {
        // Takes the next started intent. If nothing was started it is null, and the next line
        // throws.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        // The id travels as an int extra; it widens to long to compare with convId.
        assertEquals(convId, intent.getIntExtra("id", 0));
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, intent).setup().visible().get();
        View list = ((SuperRecyclerView) chat.findViewById(R.id.list)).getRecyclerView();
        // Waits until the conversation's messages have loaded and bound at least one visible text.
        waitFor(() -> texts(list).length() > 0);
        return texts(list);
    }

    private void openedTicket(int ticketId) throws Exception {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(TicketDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ticketId, intent.getIntExtra("ticket_id", 0));
        Robolectric.buildActivity(TicketDetailActivity.class, intent).setup().visible().get();
    }

    /** The texts of a list's rows, laid out tall enough that every row is bound. */
    private static String texts(View list) {
        // An exact height of 20000 px makes the RecyclerView lay out and bind rows far beyond one
        // screen, so no loaded message is missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        StringBuilder texts = new StringBuilder();
        collect(list, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Only visible TextViews count, and each text ends with '|'; rows A and B read "A|B|".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            // Recurses depth-first in child order, so the text follows the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
