// Stand-in for the MixPush library's BaseMixPushProvider, which can't be had here: one maker's push service.
package com.mixpush.core;

import android.content.Context;

public abstract class BaseMixPushProvider {

    public abstract void register(Context context, RegisterType type);

    // the registration id, null before the first registration
    public abstract String getRegisterId(Context context);

    // whether this device's maker runs this push service
    public abstract boolean isSupport(Context context);

    public abstract String getPlatformName();
}
