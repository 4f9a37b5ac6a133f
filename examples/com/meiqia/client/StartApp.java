package com.meiqia.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meiqia.client.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The start command: starts the backend stand-in, points the host setting at it, runs the manifest's
// launcher activity under Robolectric, follows the screens it opens and prints what the one on top
// shows. With -Dstart.email=… -Dstart.password=… it then signs in on the login screen and prints the
// message it gives or the screen the sign-in opens.
// Run: mvn -B -q test -Dtest=StartApp [-Dstart.email=li@corp.test -Dstart.password=agent123]
@RunWith(RobolectricTestRunner.class)
public class StartApp extends BackendTestBase {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as on a device where the storage and microphone permissions were allowed before
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        System.out.println("后端替身: " + mServer.url() + " (backend.url)");

        Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show(screen);

        String email = System.getProperty("start.email");
        if (email == null || !(screen instanceof LoginActivity)) {
            return;
        }
        final Activity login = screen;
        System.out.println("-- 登录: " + email);
        ((EditText) login.findViewById(R.id.username_et)).setText(email);
        ((EditText) login.findViewById(R.id.password_et)).setText(System.getProperty("start.password", ""));
        ShadowToast.reset();
        login.findViewById(R.id.loginBtn).performClick();
        // the screen the login opens; the launcher's pages may still ask for the login screen meanwhile
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && !LoginActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    next[0] = intent;
                }
            }
            return next[0] != null || ShadowToast.getTextOfLatestToast() != null;
        });
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
        }
        if (next[0] != null) {
            startService();
            show(open(next[0]));
        }
    }

    /** The activity started last: the one on top when several were started. */
    private static Intent lastStarted() {
        Intent last = null;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            last = intent;
        }
        return last;
    }

    /**
     * Starts the activity of the intent and lets the backend's answers arrive; follows the activities
     * it starts in turn and returns the one on top.
     */
    private static Activity open(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().visible().get();
            final long end = System.currentTimeMillis() + 2000;
            waitFor(() -> System.currentTimeMillis() > end);
            intent = lastStarted();
        }
        return activity;
    }

    /** Prints the screen's visible texts and those of the dialogs showing over it. */
    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("-- 对话框");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    /** Visible texts in screen order; an empty field shows its hint in brackets, a password its dots. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                System.out.println("[" + textView.getHint() + "]");
            } else if (text.length() > 0) {
                boolean password = textView.getTransformationMethod() instanceof PasswordTransformationMethod;
                System.out.println((password ? text.toString().replaceAll(".", "•") : text.toString()));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (group instanceof DrawerLayout && isClosedDrawer((DrawerLayout) group, child)) {
                    continue;
                }
                print(child);
            }
        }
    }

    private static boolean isClosedDrawer(DrawerLayout layout, View child) {
        int gravity = ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity;
        return gravity != Gravity.NO_GRAVITY && !layout.isDrawerOpen(child);
    }
}
