package com.meiqia.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The app's jobs under Robolectric against the backend stand-in: each test gets a fresh stand-in on
 * 127.0.0.1, and the host setting points the app's clients at it.
 */
public abstract class BackendTestBase {
    protected BackendServer mServer;

    @Before
    public void startBackend() throws Exception {
        mServer = BackendServer.start(0);
        System.setProperty("backend.url", mServer.url());
    }

    @After
    public void stopBackend() throws Exception {
        System.clearProperty("backend.url");
        mServer.close();
    }

    /** Runs the main looper until the condition holds: answers come back from RxJava's io threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
