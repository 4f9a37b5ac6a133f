// Stand-in for Huawei's legacy push SDK event receiver (com.huawei.android.pushagent.api.PushEventReceiver);
// the SDK and its push service can't be had.
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;

/**
 * What the push service on this device hands the app comes as broadcasts to the app's package, which
 * this base turns into the SDK's callbacks, each with the broadcast's extras as its Bundle:
 * <ul>
 * <li>{@link PushManager#ACTION_TOKEN}: the token, String extra {@link PushManager#EXTRA_TOKEN} → onToken
 * (PushManager.requestToken sends it);</li>
 * <li>{@link #ACTION_MESSAGE}: a pass-through message, byte[] extra {@link #EXTRA_MESSAGE} → onPushMsg;</li>
 * <li>{@link #ACTION_EVENT}: an event, the name of a {@link PushReceiver.Event} in the String extra
 * {@link #EXTRA_EVENT}, and the event's own extras (a notification: int pushNotifyId, String pushMsg;
 * a plugin answer: int reportType, boolean isReportSuccess) → onEvent.</li>
 * </ul>
 */
public class PushEventReceiver extends PushReceiver {
    public static final String ACTION_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String EXTRA_MESSAGE = "msg_data";
    public static final String ACTION_EVENT = "com.huawei.intent.action.PUSH";
    public static final String EXTRA_EVENT = "event_type";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (PushManager.ACTION_TOKEN.equals(action)) {
            onToken(context, intent.getStringExtra(PushManager.EXTRA_TOKEN), extras);
        } else if (ACTION_MESSAGE.equals(action)) {
            onPushMsg(context, intent.getByteArrayExtra(EXTRA_MESSAGE), extras);
        } else if (ACTION_EVENT.equals(action)) {
            onEvent(context, Event.valueOf(intent.getStringExtra(EXTRA_EVENT)), extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
    }
}
