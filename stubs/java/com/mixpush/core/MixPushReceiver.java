// Stand-in for the MixPush library's MixPushReceiver, which can't be had here: the app's listener of push events.
package com.mixpush.core;

import android.content.Context;

public abstract class MixPushReceiver {

    public abstract void onNotificationMessageClicked(Context context, MixPushMessage message);

    public void onRegisterSucceed(Context context, MixPushPlatform platform) {
    }
}
