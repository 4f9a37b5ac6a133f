/*
 * Logs a warning tagged with the simple runtime class name of the given context.
 */
package com.mobile.mobile_app_for_flutter;

import android.content.Context;
import android.util.Log;

public class LogUtils {

    public static void w(Context context, String msg) {
        Log.w(context.getClass().getSimpleName(), msg);
    }
}
