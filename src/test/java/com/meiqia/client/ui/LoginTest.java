/*
 * Tests the login screen and the flows around it under Robolectric, against a server the app
 * reaches over HTTP. Before each test, newProcess clears three static singletons by reflection, so
 * that each test builds them again as a fresh process would. The app's own activity starts are
 * found with started, which scans the queued start intents. Each activity is then built from the
 * intent it was given. Tests type credentials and press Go through submit. otherDevice and
 * signInElsewhere send requests as another device of the same enterprise, to change state behind
 * the app's back.
 */
package com.meiqia.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.utils.DBUtil;
import com.meiqia.client.utils.SharedPref;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uses signIn, waitFor and mServer from BackendTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends BackendTestBase {

    /**
     * A new process starts without the last one's singletons; the test sandbox keeps them from the
     * previous test, with the preferences of its application.
     */
    @Before
    public void newProcess() throws Exception {
        // Each pair names a class in com.meiqia.client.utils and one of its static fields; setting
        // it to null makes the next use build it again against this test's application.
        for (String[] field : new String[][]{{"DBUtil", "dbUtil"}, {"SharedPref", "sharedPref"}, {"SharedPref", "sp"}}) {
            Field f = Class.forName("com.meiqia.client.utils." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Waits for the app to start an activity of the class and gives its intent, passing over the
     * other starts before it (the launcher's pages also ask for the login screen).
     */
    private static Intent started(Class<? extends Activity> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Consumes queued starts until one matches the class by name; starts before it are
            // dropped, while later ones stay queued.
            while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The launcher with no signed-in agent: the login screen it opens. */
    private static LoginActivity openLogin() throws Exception {
        // With no signed-in agent, MainActivity starts LoginActivity; its intent is then used to
        // build the login screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
    }

    /** Types e-mail and password and presses the keyboard's Go (the login button drops taps within 500 ms). */
    private static void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.username_et)).setText(email);
        EditText passwordEt = (EditText) login.findViewById(R.id.password_et);
        passwordEt.setText(password);
        // Sends the Go editor action instead of tapping the button.
        passwordEt.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Another device of the same enterprise calls the backend: answers the JSON body. */
    private JSONObject otherDevice(String method, String path, String token, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(mServer.url() + path)
                .method(method, RequestBody.create(MediaType.parse("application/json"), json));
        // The token goes into Authorization unchanged; sign-in passes null and sends no header.
        if (token != null) request.header("Authorization", token);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // The body must be a JSON object; any other body makes JSONObject throw.
            return new JSONObject(response.body().string());
        }
    }

    private String signInElsewhere(String email, String password) throws Exception {
        return otherDevice("POST", "/sign_in", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").getString("token");
    }

    @Test
    public void launcherOpensTheLoginScreenPrefilledWithSavedCredentials() throws Exception {
        LoginActivity empty = openLogin();
        assertEquals("", text(empty, R.id.username_et));

        // The saved credentials must show up on a second launch in the same test.
        DBUtil.getInstance().saveUsernameAndPassword("han@corp.test", "agent456");
        LoginActivity login = openLogin();
        assertEquals("han@corp.test", text(login, R.id.username_et));
        assertEquals("agent456", text(login, R.id.password_et));
    }

    @Test
    public void tooShortInputGetsTheLoginScreensOwnMessage() throws Exception {
        LoginActivity login = openLogin();
        submit(login, "a@b.c", "agent123");
        assertEquals(login.getString(R.string.toast_tip_name_is_too_short), ShadowToast.getTextOfLatestToast());
        submit(login, "li@corp.test", "12345");
        assertEquals(login.getString(R.string.toast_tip_password_is_invalid), ShadowToast.getTextOfLatestToast());
        submit(login, "li@corp.test", "12345678901234567");
        assertEquals(login.getString(R.string.toast_tip_password_is_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rightPasswordSignsInAndSavesTheSession() throws Exception {
        final MainActivity main = signIn("li@corp.test", "agent123");
        waitFor(() -> mServer.isConnected(2));
        // an admin hides this agent from another device: the update reaches the main screen, and the
        // agent it brings stays the signed-in one
        otherDevice("PUT", "/agent/agents/2/status", signInElsewhere("admin@corp.test", "admin123"), "{\"status\":\"off_duty\"}");
        waitFor(() -> main.getString(R.string.hide_agent_suc).equals(text(main, R.id.hide_switch_tv)));
        assertNotNull(main.findViewById(R.id.fragment_container));
        // After sign-in, the token, the logged-in agent row and the typed credentials are all
        // stored.
        assertFalse(SharedPref.getInstance().getToken().isEmpty());
        MAgent agent = new MAgentRepositoryImpl().getLoginMAgent();
        assertEquals("li@corp.test", agent.getEmail());
        assertEquals("li@corp.test", DBUtil.getInstance().getUsernameAndPassword()[0]);
        assertEquals("agent123", DBUtil.getInstance().getUsernameAndPassword()[1]);
    }

    @Test
    public void wrongPasswordsGetTheServersMessageThenACaptchaThatLetsTheRightOneIn() throws Exception {
        final LoginActivity login = openLogin();
        final View captchaRow = login.findViewById(R.id.security_code_layout);
        for (int i = 1; i <= 3; i++) {
            // Resetting first lets waitFor see this attempt's toast rather than the previous one.
            ShadowToast.reset();
            submit(login, "li@corp.test", "wrong123");
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());
            // The captcha row stays hidden after attempts 1 and 2 and is visible after attempt 3.
            assertEquals(i < 3, captchaRow.getVisibility() != View.VISIBLE);
        }
        // the captcha's image comes from the stand-in through the host setting
        final ImageView image = (ImageView) login.findViewById(R.id.mq_security_code_imageview);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        ((EditText) login.findViewById(R.id.security_code)).setText(mServer.lastCaptcha().toLowerCase());
        submit(login, "li@corp.test", "agent123");
        // A MainActivity start proves the sign-in passed.
        started(MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void seatLimitShowsTheHintAndAnAdminKicksAnAgentToSignIn() throws Exception {
        // Two agents already online fill both seats, so the admin's sign-in leads to
        // LoginFailedActivity.
        signInElsewhere("li@corp.test", "agent123");
        signInElsewhere("han@corp.test", "agent456");
        final LoginActivity login = openLogin();
        submit(login, "admin@corp.test", "admin123");
        final LoginFailedActivity failed = Robolectric.buildActivity(LoginFailedActivity.class, started(LoginFailedActivity.class)).setup().visible().get();
        final ListView list = (ListView) failed.findViewById(R.id.login_failed_login_recyclerView);
        // Lists 3 agents in all.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("已达到最多 2 个客服同时在线的上限", text(failed, R.id.login_failed_hint_tv));

        // Row 1 is li's, with the view taken straight from the adapter; its logout button then
        // asks for confirmation.
        View liRow = list.getAdapter().getView(1, null, list);
        assertEquals("李雷", text(liRow, R.id.item_failed_name_tv));
        liRow.findViewById(R.id.item_failed_logout_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> failed.isFinishing());

        // With a seat freed, the same credentials now reach MainActivity.
        submit(login, "admin@corp.test", "admin123");
        started(MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheResetWithTheCaptchaAndShowsTheResult() throws Exception {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.username_et)).setText("han@corp.test");
        login.findViewById(R.id.forget_pass_tv).performClick();
        final FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, started(FindPasswordActivity.class)).setup().get();
        assertEquals("han@corp.test", text(find, R.id.input_et));
        waitFor(() -> find.findViewById(R.id.security_code).getVisibility() == View.VISIBLE);

        ((EditText) find.findViewById(R.id.security_code)).setText(mServer.lastCaptcha());
        find.findViewById(R.id.find_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Closing the result dialog finishes the reset screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_textview).performClick();
        assertTrue(find.isFinishing());
    }

    @Test
    public void kickFromAnotherSessionOpensKickOffWhichReturnsToLoginWithoutThePassword() throws Exception {
        signIn("li@corp.test", "agent123");
        waitFor(() -> mServer.isConnected(2));
        String admin = signInElsewhere("admin@corp.test", "admin123");
        otherDevice("POST", "/agent/kick_person_offline", admin, "{\"agent_id\":2}");
        KickOffActivity kickOff = Robolectric.buildActivity(KickOffActivity.class, started(KickOffActivity.class)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的账号已被 王敏 强制下线，请重新登录", shadowOf(dialog).getMessage().toString());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
        assertEquals("li@corp.test", text(login, R.id.username_et));
        // The e-mail is kept but the password is cleared.
        assertEquals("", text(login, R.id.password_et));
    }

    @Test
    public void helpRowOpensTheHelpChatOnceThePermissionsAreGranted() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.help_layout).performClick();
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        // Asks with request code 1; the test grants the permissions and delivers the result by
        // hand, after which HelpActivity must start.
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        login.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        started(HelpActivity.class);
    }
}
