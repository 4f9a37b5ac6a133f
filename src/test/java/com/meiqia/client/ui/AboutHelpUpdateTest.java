/*
 * Checks the about screen's version text, the help chat opened from the drawer with its
 * unread-reply badge, and the update offer after sign-in that downloads the package. The drawer
 * helpers come from ProfileTest. helpBadge advances the main looper by 500 ms before reading the
 * help item's badge. resume calls MainActivity's private onPause and onResume by reflection so the
 * badge is asked again, and texts flattens every TextView under a view into one string.
 */
package com.meiqia.client.ui;

import static com.meiqia.client.ui.ProfileTest.drawer;
import static com.meiqia.client.ui.ProfileTest.openDrawerItem;
import static com.meiqia.client.ui.ProfileTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.meiqia.core.MQManager;
import com.meiqia.meiqiasdk.activity.MQChatActivity;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import backend.ProfileRoutes;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpUpdateTest extends BackendTestBase {
    /**
     * Drawer position of the help item, used both to open it and to read its badge.
     */
    private static final int HELP = 4;

    /** The help item's badge after the main screen comes back and asks the help chat (500 ms later). */
    private static String helpBadge(MainActivity main) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> true);
        StringHolder badge = ((PrimaryDrawerItem) drawer(main).getDrawerItem(HELP)).getBadge();
        // No badge holder means no unread replies, reported as null.
        return badge == null ? null : badge.getText();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Each TextView adds its text and a newline, so contains() can match one whole line of
            // the chat.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        // Only ViewGroups are descended; any other non-text view adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static void resume(MainActivity main) throws Exception {
        // Both steps in order, as when the screen comes back; after onResume the help badge is
        // asked again.
        for (String step : new String[]{"onPause", "onResume"}) {
            Method method = MainActivity.class.getDeclaredMethod(step);
            method.setAccessible(true);
            method.invoke(main);
        }
    }

    @Test
    public void aboutShowsTheVersionAndHelpOpensTheHelpChatWithItsUnreadReplies() throws Exception {
        // A service message received before sign-in becomes the one unread reply the badge must
        // show as "1".
        MQManager.getInstance(RuntimeEnvironment.getApplication())
                .receiveServiceMessage(RuntimeEnvironment.getApplication(), "您好，请问有什么可以帮您？");
        MainActivity main = signIn("li@corp.test", "agent123");
        openDrawerItem(main, 5);
        assertEquals("版本 1.0", text(main, R.id.about_version_tv));

        assertEquals("1", helpBadge(main));
        openDrawerItem(main, HELP);
        Intent help = nextActivity(main);
        assertEquals(MQChatActivity.class.getName(), help.getComponent().getClassName());
        MQChatActivity chat = Robolectric.buildActivity(MQChatActivity.class, help).setup().get();
        assertTrue(texts(chat.getWindow().getDecorView()).contains("客服: 您好，请问有什么可以帮您？"));
        // After the chat was opened, coming back to the main screen must clear the badge.
        resume(main);
        assertNull(helpBadge(main));
    }

    @Test
    public void updateCheckFindsTheNewerVersionAndDownloadsIt() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Checked by type, visibility and title, so no other dialog that happens to be the
            // latest one passes.
            return dialog instanceof MaterialDialog && dialog.isShowing()
                    && "检测到一个新版本".equals(((MaterialDialog) dialog).getTitleView().getText().toString());
        });
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("版本号:4.4.1\n修复若干问题", offer.getContentView().getText().toString());
        // Accepting starts the download; the ACTION_VIEW intent that follows is the install
        // request.
        offer.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(main).peekNextStartedActivity().getAction()));
        Intent install = nextActivity(main);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the install intent points at must hold exactly the bytes the backend served for
        // the package.
        assertArrayEquals(ProfileRoutes.file(mServer, "client_app_release.apk"),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // in the app's own folder, which no other app can write
        assertTrue(install.getData().getPath().startsWith(main.getExternalFilesDir(null).getPath()));
    }
}
