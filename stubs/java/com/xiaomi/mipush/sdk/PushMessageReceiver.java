// Stand-in for Xiaomi's push SDK receiver base (com.xiaomi.mipush.sdk.PushMessageReceiver); the SDK and its push service can't be had.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * What the push service on this device hands the app comes as broadcasts to the app's package, which
 * this base turns into the SDK's callbacks:
 * <ul>
 * <li>{@link #ACTION_RECEIVE_MESSAGE}: a pass-through message, a {@link MiPushMessage} in the Serializable
 * extra {@link #EXTRA_MESSAGE} → onReceivePassThroughMessage;</li>
 * <li>{@link #ACTION_MESSAGE_ARRIVED}: a notification shown, the same extra → onNotificationMessageArrived;</li>
 * <li>{@link #ACTION_MESSAGE_CLICKED}: a notification tapped, the same extra → onNotificationMessageClicked;</li>
 * <li>{@link #ACTION_COMMAND_RESULT}: the answer to a command, a {@link MiPushCommandMessage} in the
 * Serializable extra {@link #EXTRA_COMMAND}. A successful one is kept first (register: the id that
 * {@link MiPushClient#getRegId} answers; set-alias/unset-alias: the aliases of
 * {@link MiPushClient#getAllAlias}); then a register answer goes to onReceiveRegisterResult, and every
 * answer to onCommandResult.</li>
 * </ul>
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String ACTION_MESSAGE_CLICKED = "com.xiaomi.mipush.MESSAGE_CLICKED";
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";
    public static final String EXTRA_MESSAGE = "key_message";
    public static final String EXTRA_COMMAND = "key_command";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_COMMAND_RESULT.equals(action)) {
            MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND);
            MiPushClient.keepCommandResult(context, command);
            if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            }
            onCommandResult(context, command);
            return;
        }
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
        if (ACTION_RECEIVE_MESSAGE.equals(action)) {
            onReceivePassThroughMessage(context, message);
        } else if (ACTION_MESSAGE_ARRIVED.equals(action)) {
            onNotificationMessageArrived(context, message);
        } else if (ACTION_MESSAGE_CLICKED.equals(action)) {
            onNotificationMessageClicked(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
