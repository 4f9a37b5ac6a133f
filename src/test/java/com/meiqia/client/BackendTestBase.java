package com.meiqia.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.manager.CustomAttrsManager;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.service.MeiQiaService;
import com.meiqia.client.ui.LoginActivity;
import com.meiqia.client.ui.ConversationActivity;
import com.meiqia.client.ui.HistoryConversationActivity;
import com.meiqia.client.ui.MainActivity;
import com.meiqia.client.ui.TicketDetailActivity;
import com.meiqia.client.ui.fragment.FragmentConversationList;
import com.meiqia.client.ui.fragment.FragmentEnterpriseReport;
import com.meiqia.client.utils.MQSoundPoolManager;
import com.meiqia.core.MQManager;
import com.meiqia.client.ui.widget.ClientInfoPopManager;
import com.meiqia.client.utils.DBUtil;
import com.meiqia.client.utils.SharedPref;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ConcurrentModificationException;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The app's jobs under Robolectric against the backend stand-in: each test gets a fresh stand-in on
 * 127.0.0.1, and the host setting points the app's clients at it.
 */
public abstract class BackendTestBase {
    protected BackendServer mServer;
    protected ServiceController<MeiQiaService> mService;
    private int mServiceStarts;

    @Before
    public void startBackend() throws Exception {
        // each test is a fresh start of the app: its process-wide singletons begin empty, as in a new process
        ReflectionHelpers.setStaticField(SharedPref.class, "sharedPref", null);
        ReflectionHelpers.setStaticField(DBUtil.class, "dbUtil", null);
        ReflectionHelpers.setStaticField(ConversationManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CustomAttrsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TagManager.class, "mInstance", null);
        MQApplication.setIsOnline(true);
        ClientInfoPopManager.sConversation = null;
        ReflectionHelpers.setStaticField(SharedPref.class, "sp", null);
        ReflectionHelpers.setStaticField(MQSoundPoolManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MQManager.class, "sInstance", null);
        ConversationActivity.isShow = false;
        ConversationActivity.mReloadMessageList = false;
        TicketDetailActivity.isShow = false;
        HistoryConversationActivity.isReloadHistoryConversationList = false;
        FragmentConversationList.isForceUpdateActiveConversation = false;
        FragmentConversationList.reloadActiveConversationList = false;
        FragmentEnterpriseReport.sTimeType = 1;
        MeiQiaService.isManualCloseSocket = false;
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        EventBus.getDefault().register(RuntimeEnvironment.getApplication());
        mServer = BackendServer.start(0);
        System.setProperty("backend.url", mServer.url());
    }

    @After
    public void stopBackend() throws Exception {
        System.clearProperty("backend.url");
        mServer.close();
    }

    /**
     * Starts the launcher, signs in on the login screen it opens, starts the push service as the
     * login screen asks, and returns the main screen the login screen opens.
     */
    protected MainActivity signIn(String email, String password) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextActivity(launcher)).setup().get();
        ((EditText) login.findViewById(R.id.username_et)).setText(email);
        ((EditText) login.findViewById(R.id.password_et)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        waitFor(() -> login.isFinishing());
        Intent main = nextActivity(login);
        startService();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** The activity the given one started last, skipping nothing. */
    public static Intent nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Hands the push service the starts the app asked for, in order (Robolectric records them
     * without running them); one service instance lives through the test, as on a device.
     */
    protected ServiceController<MeiQiaService> startService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (mService == null) {
                mService = Robolectric.buildService(MeiQiaService.class, intent).create();
            }
            mService.withIntent(intent).startCommand(0, ++mServiceStarts);
        }
        return mService;
    }

    /** Runs the main looper until the condition holds: answers come back from RxJava's io threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) {
                    return;
                }
            } catch (ConcurrentModificationException e) {
                // the push socket's thread changed a list the condition reads: look again
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
