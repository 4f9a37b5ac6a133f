// Stand-in for the MixPush library's MixPushPlatform, which can't be had here: a push service and the
// device's registration id on it.
package com.mixpush.core;

public class MixPushPlatform {

    private final String mPlatformName;
    private final String mRegId;

    public MixPushPlatform(String platformName, String regId) {
        mPlatformName = platformName;
        mRegId = regId;
    }

    public String getPlatformName() {
        return mPlatformName;
    }

    public String getRegId() {
        return mRegId;
    }

    @Override
    public String toString() {
        return "MixPushPlatform{platformName='" + mPlatformName + "', regId='" + mRegId + "'}";
    }
}
