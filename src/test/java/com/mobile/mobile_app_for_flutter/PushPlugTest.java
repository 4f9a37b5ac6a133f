/*
 * Plays the Dart end of the notification channel against a fresh MainActivity: call sends a method
 * to the app and returns its reply, while mFromApp records the calls the app sends back, such as
 * onGetRegId with a push registration result. The tests then check the effects on the platform
 * through Robolectric shadows: posted and cancelled notifications, started intents, the battery
 * exemption in PowerManager and the flags in the "native_sp" preferences. The registration tests
 * pick the device maker with ShadowBuild before calling getRegId.
 */
package com.mobile.mobile_app_for_flutter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The Dart side of "flutter_notification_tool_channel" on the MainActivity that registers PushPlug.
@RunWith(RobolectricTestRunner.class)
public class PushPlugTest {

    private MainActivity mActivity;
    private MethodChannel mDart;
    /**
     * Calls from the app in arrival order; getRegId's results land here rather than in call's
     * reply.
     */
    private final List<MethodCall> mFromApp = new ArrayList<>();
    private NotificationManager mNotificationManager;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uses the engine's own messenger and the channel name, so this channel pairs with the one
        // the app registers.
        mDart = new MethodChannel(mActivity.getFlutterEngine().getDartExecutor().getDartMessenger(),
                "flutter_notification_tool_channel");
        // Records each call and never replies to it.
        mDart.setMethodCallHandler((call, result) -> mFromApp.add(call));
        mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // calls the method from the Dart side; returns its answer ("no answer" when none came)
    private Object call(String method, Map<String, Object> arguments) {
        // A one-element array because the anonymous Result can only capture effectively final
        // locals; the text "no answer" tells a missing reply apart from a null success.
        final Object[] answer = {"no answer"};
        mDart.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        // Read right after invokeMethod returns, so a reply that arrives later is not seen and the
        // result stays "no answer".
        return answer[0];
    }

    private SharedPreferences nativeSp() {
        return mActivity.getSharedPreferences("native_sp", Context.MODE_PRIVATE);
    }

    @Test
    public void showNotificationPostsItAndTappingItOpensMainActivity() {
        Map<String, Object> args = new HashMap<>();
        args.put("id", "7");
        args.put("title", "新消息");
        args.put("content", "访客：你好");
        // The reply is ignored; the posted notification is what the test checks.
        call("showNotification", args);
        List<Notification> posted = shadowOf(mNotificationManager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("新消息", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("访客：你好", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        try {
            // send fires the notification's PendingIntent; idling the main looper lets the start
            // it queues be recorded.
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(getMainLooper()).idle();
        // The start goes through the application, so the application's shadow, not the activity's,
        // records it.
        Intent started = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theOngoingNotificationIsPostedAndCancelled() {
        call("showOngoingNotification", null);
        // The ongoing notification is expected under id 101.
        Notification ongoing = shadowOf(mNotificationManager).getNotification(101);
        assertNotNull(ongoing);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Null here means the app answered success(null), unlike "no answer" or "notImplemented".
        assertNull(call("cancelOngoingNotification", null));
        assertNull(shadowOf(mNotificationManager).getNotification(101));
    }

    @Test
    public void isBatteryPermissionGrantAnswersWhetherTheAppIsExempt() {
        // Robolectric's PowerManager reports no exemption unless a test sets one, so the answer is
        // false.
        assertEquals(false, call("isBatteryPermissionGrant", null));
    }

    @Test
    public void requestBatteryPermissionAsksForTheExemptionOnlyWhenNotGranted() {
        call("requestBatteryPermission", null);
        Intent asked = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        // The request names the app's own package as a package: URI.
        assertEquals("package:com.meiqia.client", asked.getDataString());

        PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // After the exemption is marked, a second request must start nothing; the first intent was
        // already taken from the queue above, so null proves there was no new start.
        shadowOf(powerManager).setIgnoringBatteryOptimizations("com.meiqia.client", true);
        call("requestBatteryPermission", null);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void getRegIdAnswersOnGetRegIdWithThePlatformAndId() {
        ShadowBuild.setManufacturer("Xiaomi");
        // The Xiaomi path reads the registration id stored under reg_id in the mipush preferences,
        // which the test seeds.
        mActivity.getSharedPreferences("mipush", Context.MODE_PRIVATE).edit().putString("reg_id", "reg-1").commit();
        Map<String, Object> args = new HashMap<>();
        args.put("id", "3");
        call("getRegId", args);
        // The result comes back as a separate onGetRegId call that echoes the request's id "3".
        assertEquals("onGetRegId", mFromApp.get(0).method);
        assertEquals("3", mFromApp.get(0).argument("id"));
        assertEquals("success", mFromApp.get(0).argument("result"));
        assertEquals("mi", mFromApp.get(0).argument("platformName"));
        assertEquals("reg-1", mFromApp.get(0).argument("regId"));
        assertEquals(false, mFromApp.get(0).argument("isForceMiPushPlatform"));
    }

    @Test
    public void withoutAPushOfTheDeviceMakerGetRegIdForcesMiPush() {
        ShadowBuild.setManufacturer("OnePlus");
        call("getRegId", null);
        // With a OnePlus maker the first reply fails; a second onGetRegId then reports MiPush
        // forced in with a non-empty id, and the forced flag is saved.
        assertEquals("fail", mFromApp.get(0).argument("result"));
        MethodCall forced = mFromApp.get(1);
        assertEquals("onGetRegId", forced.method);
        assertEquals("success", forced.argument("result"));
        assertEquals("mi", forced.argument("platformName"));
        assertFalse(((String) forced.argument("regId")).isEmpty());
        assertEquals(true, forced.argument("isForceMiPushPlatform"));
        assertTrue(nativeSp().getBoolean("isNeedForceInitMiPush", false));
    }

    @Test
    public void afterAForcedMiPushGetRegIdGoesStraightToMiPush() {
        ShadowBuild.setManufacturer("OnePlus");
        nativeSp().edit().putBoolean("isNeedForceInitMiPush", true).commit();
        call("getRegId", null);
        // With the flag already saved, getRegId skips the failing attempt: there is one call only,
        // and it is already forced.
        assertEquals(1, mFromApp.size());
        assertEquals(true, mFromApp.get(0).argument("isForceMiPushPlatform"));
    }

    @Test
    public void resetPushPlatformClearsTheForcedMiPushFlag() {
        nativeSp().edit().putBoolean("isNeedForceInitMiPush", true).commit();
        call("resetPushPlatform", null);
        // The default true makes this pass only if false is stored; a removed key would read as
        // true.
        assertFalse(nativeSp().getBoolean("isNeedForceInitMiPush", true));
    }
}
