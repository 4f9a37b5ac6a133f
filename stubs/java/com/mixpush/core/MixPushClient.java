// Stand-in for the MixPush library's MixPushClient (com.mixpush.core), which can't be had here. register()
// picks the notification push of this device's maker (only the MiPush provider is here, for Xiaomi devices)
// and registers it; getRegisterId() answers the provider's platform and registration id, or null when this
// device has no provider or it has no id yet.
package com.mixpush.core;

import android.content.Context;
import android.os.Build;

import com.mixpush.mi.MiPushProvider;

public class MixPushClient {

    private static final String TAG = "MixPush";

    private static MixPushClient sInstance;

    // named as in the library: PushPlug swaps it by reflection
    private BaseMixPushProvider notificationPushProvider;
    private MixPushReceiver mPushReceiver;
    private MixPushLogger mLogger;

    public static synchronized MixPushClient getInstance() {
        if (sInstance == null) {
            sInstance = new MixPushClient();
        }
        return sInstance;
    }

    public void setPushReceiver(MixPushReceiver pushReceiver) {
        mPushReceiver = pushReceiver;
    }

    public MixPushReceiver getPushReceiver() {
        return mPushReceiver;
    }

    public void setLogger(MixPushLogger logger) {
        mLogger = logger;
    }

    public void register(Context context) {
        BaseMixPushProvider provider = new MiPushProvider();
        notificationPushProvider = provider.isSupport(context) ? provider : null;
        if (notificationPushProvider == null) {
            log("no notification push for " + Build.MANUFACTURER);
            return;
        }
        log("register " + notificationPushProvider.getPlatformName());
        notificationPushProvider.register(context, RegisterType.notification);
    }

    public void getRegisterId(Context context, GetRegisterIdCallback callback) {
        String regId = notificationPushProvider == null ? null : notificationPushProvider.getRegisterId(context);
        log("register id " + regId);
        callback.callback(regId == null ? null : new MixPushPlatform(notificationPushProvider.getPlatformName(), regId));
    }

    private void log(String msg) {
        if (mLogger != null) {
            mLogger.log(TAG, msg);
        }
    }
}
