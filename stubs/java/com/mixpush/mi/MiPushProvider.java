// Stand-in for the MixPush library's MiPushProvider (com.mixpush.mi), which can't be had here. Registering
// gives this device a generated registration id, kept in SharedPreferences so that it stays the same, and
// then reports it to the client's push receiver as the push service's answer would come: later, on the
// main thread.
package com.mixpush.mi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mixpush.core.BaseMixPushProvider;
import com.mixpush.core.MixPushClient;
import com.mixpush.core.MixPushPlatform;
import com.mixpush.core.MixPushReceiver;
import com.mixpush.core.RegisterType;

import java.util.UUID;

public class MiPushProvider extends BaseMixPushProvider {

    public static final String MI = "mi";

    private static final String SP_NAME = "mipush";
    private static final String KEY_REG_ID = "reg_id";

    @Override
    public void register(Context context, RegisterType type) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String regId = sp.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_REG_ID, regId).apply();
        }
        final Context appContext = context.getApplicationContext();
        final MixPushPlatform platform = new MixPushPlatform(MI, regId);
        new Handler(Looper.getMainLooper()).post(() -> {
            MixPushReceiver receiver = MixPushClient.getInstance().getPushReceiver();
            if (receiver != null) {
                receiver.onRegisterSucceed(appContext, platform);
            }
        });
    }

    @Override
    public String getRegisterId(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_REG_ID, null);
    }

    @Override
    public boolean isSupport(Context context) {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @Override
    public String getPlatformName() {
        return MI;
    }
}
