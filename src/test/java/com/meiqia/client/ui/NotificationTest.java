/*
 * Checks the four switches on the notification screen (drawer item 2). They start on, clicks save
 * them to SharedPref, and a new main activity reads them back. The service follows them when
 * pushes arrive, playing sounds and vibrating or not. Sounds are checked through the Robolectric
 * shadow of the private SoundPool held by MQSoundPoolManager, and vibration through the shadow
 * vibrator. The socket must be connected before pushes are sent, and the pool and vibrator are
 * reset first so earlier work leaves no plays or vibrations behind.
 */
package com.meiqia.client.ui;

import static com.meiqia.client.ui.ProfileTest.openDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.widget.CompoundButton;

import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.utils.MQSoundPoolManager;
import com.meiqia.client.utils.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends BackendTestBase {
    /**
     * The test clicks each of these once, in this order, to turn all four off.
     */
    private static final int[] SWITCHES = {R.id.notification_switch, R.id.new_conversation_switch,
            R.id.new_message_switch, R.id.vibrate_switch};

    private static boolean checked(MainActivity main, int id) {
        return ((CompoundButton) main.findViewById(id)).isChecked();
    }

    /** Whether the service asked for the sound: it plays once the pool has loaded it. */
    private static boolean played(int rawId) throws Exception {
        // mSoundPool is private, so it is read by reflection from the shared manager instance.
        Field field = MQSoundPoolManager.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(MQSoundPoolManager.getInstance(RuntimeEnvironment.getApplication()));
        try {
            // Marking the resource loaded lets a queued play go ahead; a null pool or a resource
            // never loaded makes the shadow throw, which counts as not played.
            shadowOf(pool).notifyResourceLoaded(rawId, true);
        } catch (NullPointerException | IllegalArgumentException notAskedFor) {
            return false;
        }
        return shadowOf(pool).wasResourcePlayed(rawId);
    }

    private static long vibrated() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow reports the length of the last vibration, and 0 when none happened.
        return shadowOf(vibrator).getMilliseconds();
    }

    @Test
    public void switchesAreSavedReadBackAndFollowedByTheService() throws Exception {
        MQSoundPoolManager.getInstance(RuntimeEnvironment.getApplication()).release();
        ShadowVibrator.reset();
        MainActivity main = signIn("li@corp.test", "agent123");
        waitFor(() -> mServer.isConnected(2));
        openDrawerItem(main, 2);
        for (int id : SWITCHES) {
            // Every switch must start checked; the click then turns it off.
            assertTrue(checked(main, id));
            main.findViewById(id).performClick();
        }
        SharedPref sp = SharedPref.getInstance();
        assertFalse(sp.getNotificationSwitch() || sp.getNewConversationNotifySwitch()
                || sp.getNewMessageNotifySwitch() || sp.getVibrateSwitch());

        // all off: new chats and a message make no sound and no vibration (the socket's events come in
        // order, so once the second chat is in, the message before it has been handled)
        mServer.openConversation("t-visitor-2");
        // Pushes arrive in order on one socket, so once the later chat exists, the message sent
        // before it has been handled.
        waitFor(() -> ConversationManager.getInstance().getActiveConversationByTrackId("t-visitor-2") != null);
        mServer.visitorMessage("t-visitor-2", "在吗");
        mServer.openConversation("t-visitor-1");
        waitFor(() -> ConversationManager.getInstance().getActiveConversationByTrackId("t-visitor-1") != null);
        // An unread count of 1 proves the message was processed even though no sound or vibration
        // followed.
        waitFor(() -> ConversationManager.getInstance().getActiveConversationByTrackId("t-visitor-2").getUnreadCnt() == 1);
        // played is asked only after the events are handled; otherwise a sound that was never
        // requested could not be told apart from one not yet requested.
        assertFalse(played(R.raw.mq_new_chat) || played(R.raw.mq_new_message));
        assertEquals(0, vibrated());

        // sound and vibration on again, the system notification switch left off
        for (int id : new int[]{R.id.new_conversation_switch, R.id.new_message_switch, R.id.vibrate_switch}) {
            main.findViewById(id).performClick();
        }
        mServer.visitorMessage("t-visitor-2", "你好");
        // A new message now gives an 80 ms vibration and the new-message sound.
        waitFor(() -> vibrated() == 80 && played(R.raw.mq_new_message));
        mServer.openConversation("t-visitor-3");
        waitFor(() -> played(R.raw.mq_new_chat));

        // a new main screen reads the switches back
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        openDrawerItem(again, 2);
        assertFalse(checked(again, R.id.notification_switch));
        assertTrue(checked(again, R.id.new_conversation_switch) && checked(again, R.id.new_message_switch)
                && checked(again, R.id.vibrate_switch));
    }
}
