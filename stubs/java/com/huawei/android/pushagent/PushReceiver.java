// Stand-in for Huawei's legacy push SDK receiver base (com.huawei.android.pushagent.PushReceiver) and its
// events; the SDK and its push service can't be had.
package com.huawei.android.pushagent;

import android.content.BroadcastReceiver;

/**
 * Base of the app's push receiver; {@link com.huawei.android.pushagent.api.PushEventReceiver} turns the
 * push service's broadcasts into the callbacks.
 */
public abstract class PushReceiver extends BroadcastReceiver {

    /**
     * what an event broadcast reports: a notification opened, a button of it tapped, a plugin's answer
     */
    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
    }
}
