package com.mobile.mobile_app_for_flutter;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

// The Android tools channel. None of its calls is known, so each one answers notImplemented.
public class AndroidPlug {
    private static final String CHANNEL = "flutter_android_channel";

    private MethodChannel methodChannel;

    public void register(Activity activity, BinaryMessenger binaryMessenger) {
        methodChannel = new MethodChannel(binaryMessenger, CHANNEL);
        methodChannel.setMethodCallHandler((call, result) -> result.notImplemented());
    }
}
