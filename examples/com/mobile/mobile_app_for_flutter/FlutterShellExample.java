/*
 * Acts as the Dart side of the app shell under Robolectric: it builds PrivacyActivity, accepts its
 * privacy dialog, then builds MainActivity from the intent that acceptance started. A
 * MethodChannel on MainActivity's Flutter engine messenger sends each native method by name and
 * prints every reply. It also prints any calls the native side makes back toward Dart. The order
 * matters: mDart exists only after MainActivity is built, so call can only run after that point.
 */
package com.mobile.mobile_app_for_flutter;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

// Plays the Dart side of the shell: starts PrivacyActivity, agrees, then calls the methods of
// "flutter_notification_tool_channel" on the MainActivity it opens and prints what comes back.
// Run: mvn -B -q test -Dtest=FlutterShellExample
@RunWith(RobolectricTestRunner.class)
public class FlutterShellExample {

    /**
     * Bound to the engine of the MainActivity built in run; it stays null until then, so call must
     * not be used earlier.
     */
    private MethodChannel mDart;

    /**
     * Prints the outgoing method and arguments, sends them over the channel, and prints the reply:
     * either the success value or notImplemented.
     */
    private void call(String method, Map<String, Object> arguments) {
        System.out.println("Dart -> " + method + " " + (arguments == null ? "" : arguments));
        mDart.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("Dart <- " + method + ": " + result);
            }

            @Override
            public void notImplemented() {
                System.out.println("Dart <- " + method + ": notImplemented");
            }
        });
    }

    @Test
    public void run() {
        // setup() drives create, start and resume, and PrivacyActivity shows its dialog during
        // them; that is why the latest dialog is read right after.
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        System.out.println("隐私对话框: " + ShadowDialog.getLatestDialog().isShowing());
        // Clicking the positive button is what starts the next activity; the intent it started is
        // then read from the shadow.
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_positive_btn).performClick();
        Intent open = shadowOf(privacy).getNextStartedActivity();
        System.out.println("同意 -> " + open.getComponent().getClassName());

        // The intent from the privacy screen is passed on, so MainActivity starts with the same
        // component and extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        mDart = new MethodChannel(main.getFlutterEngine().getDartExecutor().getDartMessenger(),
                "flutter_notification_tool_channel");
        // Prints the calls the native side makes toward Dart over this channel, so those show up
        // next to the replies.
        mDart.setMethodCallHandler((call, result) ->
                System.out.println("Dart <- invokeMethod " + call.method + " " + call.arguments));

        Map<String, Object> message = new HashMap<>();
        message.put("id", "1");
        message.put("title", "新消息");
        message.put("content", "访客：你好");
        call("showNotification", message);
        call("showOngoingNotification", null);
        call("isBatteryPermissionGrant", null);
        call("requestBatteryPermission", null);
        // requestBatteryPermission may start an activity; this prints that intent, or null if none
        // was started.
        System.out.println("opened: " + shadowOf(main).getNextStartedActivity());
        call("getRegId", null);
        call("resetPushPlatform", null);
        call("cancelOngoingNotification", null);
        // A name the native handler does not know, used to show the notImplemented reply.
        call("unknownMethod", null);
        // Runs the tasks still queued on the main looper, so replies posted there are printed
        // before the test ends.
        shadowOf(getMainLooper()).idle();
    }
}
