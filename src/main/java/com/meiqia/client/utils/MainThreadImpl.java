/*
 * A lazily created singleton that implements MainThread by posting runnables to a Handler on the
 * main looper. The runnables run later on the UI thread, in the order they were posted.
 */
package com.meiqia.client.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 把任务交给主线程执行
 */
public class MainThreadImpl implements MainThread {
    private static MainThreadImpl sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MainThreadImpl() {
    }

    public static synchronized MainThreadImpl getInstance() {
        if (sInstance == null) {
            sInstance = new MainThreadImpl();
        }
        return sInstance;
    }

    @Override
    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
