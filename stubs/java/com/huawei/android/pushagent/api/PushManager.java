// Stand-in for Huawei's legacy push SDK registration (com.huawei.android.pushagent.api.PushManager); the SDK and its push service can't be had.
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * requestToken gives this install a push token (kept in SharedPreferences, so it stays the same
 * across starts) and hands it to the app's push receiver as the SDK does: a broadcast to this
 * package with action {@link #ACTION_TOKEN} and the token in the String extra {@link #EXTRA_TOKEN}.
 * No push service is contacted.
 */
public class PushManager {
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String EXTRA_TOKEN = "device_token";
    private static final String PREFS = "huawei_push_stand_in";
    private static final String KEY_TOKEN = "token";

    public static void requestToken(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_TOKEN, token).apply();
        }
        Intent intent = new Intent(ACTION_TOKEN);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_TOKEN, token);
        context.sendBroadcast(intent);
    }
}
