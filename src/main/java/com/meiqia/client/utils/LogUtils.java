/*
 * Thin Logcat wrappers; String.valueOf turns a null message into the text "null".
 */
package com.meiqia.client.utils;

import android.util.Log;

/**
 * Logcat 日志
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
