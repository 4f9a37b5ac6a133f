/*
 * Reacts to a broadcast with action "new_msg_received_action". It bumps the unread help count in
 * SharedPref, then posts "unread_msg_notify_changed" on the default EventBus; any other action is
 * ignored.
 */
package com.meiqia.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meiqia.client.utils.SharedPref;

import de.greenrobot.event.EventBus;

public class MQMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("new_msg_received_action".equals(action)) {
            SharedPref.getInstance().addUnReadHelpCount();
            EventBus.getDefault().post("unread_msg_notify_changed");
        }
    }
}
