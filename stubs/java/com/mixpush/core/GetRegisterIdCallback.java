// Stand-in for the MixPush library's GetRegisterIdCallback, which can't be had here.
package com.mixpush.core;

public abstract class GetRegisterIdCallback {

    // platform is null when the device has no registration
    public abstract void callback(MixPushPlatform platform);
}
