/*
 * Shows a short Toast through the MQApplication context, so no Activity is needed. It must still
 * be called on a thread with a Looper, in practice the main thread.
 */
package com.meiqia.client.utils;

import android.support.annotation.StringRes;
import android.widget.Toast;

import com.meiqia.client.MQApplication;

/**
 * 短提示, 用应用的 Context, 任何界面都可调用
 */
public class ToastUtil {

    public static void show(@StringRes int resId) {
        Toast.makeText(MQApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(String text) {
        Toast.makeText(MQApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
