/*
 * Hosts the Flutter UI. On create it makes the status bar transparent, and on every resume it
 * resets the launcher badge count on devices from one manufacturer. When the engine is configured
 * it attaches three native plugins to the engine's binary messenger, creating each at most once
 * per activity instance.
 */
package com.mobile.mobile_app_for_flutter;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {

    private static final String TAG = "MainActivity";
    private static final Uri HUAWEI_BADGE_URI = Uri.parse("content://com.huawei.android.launcher.settings/badge/");

    private RecordPlug recordPlug;
    private PushPlug pushPlug;
    private AndroidPlug androidPlug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar color.
        if (Build.VERSION.SDK_INT >= 21) {
            // 透明状态栏
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on each resume clears the badge whenever the user comes back, not only at
        // launch.
        clearHuaweiBadge();
    }

    private void clearHuaweiBadge() {
        if (!"huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            return;
        }
        // Any exception from the provider call is logged and dropped, so a launcher without this
        // provider cannot break onResume.
        try {
            Bundle extra = new Bundle();
            extra.putString("package", getPackageName());
            // The badge is keyed by package plus class name, here PrivacyActivity, and a count of
            // 0 removes it.
            extra.putString("class", PrivacyActivity.class.getName());
            extra.putInt("badgenumber", 0);
            getContentResolver().call(HUAWEI_BADGE_URI, "change_badge", null, extra);
        } catch (Exception e) {
            Log.w(TAG, "Failed to clear Huawei launcher badge", e);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The null checks keep a repeated configureFlutterEngine call on the same activity from
        // creating and registering a plugin twice.
        if (recordPlug == null) {
            recordPlug = new RecordPlug();
            recordPlug.register(MainActivity.this, flutterEngine.getDartExecutor().getBinaryMessenger());
        }
        if (pushPlug == null) {
            pushPlug = new PushPlug();
            pushPlug.register(this, flutterEngine.getDartExecutor().getBinaryMessenger());
        }
        if(androidPlug == null) {
            androidPlug = new AndroidPlug();
            androidPlug.register(this, flutterEngine.getDartExecutor().getBinaryMessenger());
        }
    }
}
