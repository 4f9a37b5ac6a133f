// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.utils.Utils (getSDKInt only).
package com.github.mikephil.charting.utils;

import android.os.Build;

public class Utils {

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
