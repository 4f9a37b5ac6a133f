// Stand-in for the analytics vendor's old update SDK (com.umeng.update); its update service can't be had.
package com.umeng.update;

import android.content.Context;

/**
 * With no update service to ask, a check never finds a new version, so update() shows nothing.
 * The app's own version check (MainActivity.requestUpdateFile) still runs.
 */
public class UmengUpdateAgent {

    /**
     * The SDK's check of its own manifest settings; nothing to check here.
     */
    public static void setUpdateCheckConfig(boolean check) {
    }

    public static void update(Context context) {
        // no update found
    }
}
