/*
 * Handles Xiaomi MiPush callbacks. When a notification arrives, it adds to the unread help count
 * in SharedPref and posts "unread_msg_notify_changed" on EventBus. When a notification is clicked,
 * it sets a refresh flag on the conversation list, posts the same event and opens a conversation
 * or ticket screen chosen from the message extras. Command and registration results copy the
 * registration id, alias, topic or accept-time window into instance fields, but only when the
 * result code is 0.
 */
package com.meiqia.client.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.meiqia.client.ui.ConversationActivity;
import com.meiqia.client.ui.TicketDetailActivity;
import com.meiqia.client.ui.fragment.FragmentConversationList;
import com.meiqia.client.utils.LogUtils;
import com.meiqia.client.utils.SharedPref;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;

public class XiaomiReceiver extends PushMessageReceiver {

    /**
     * These fields hold only the latest values seen by this receiver instance; nothing else in the
     * class reads them, apart from mAlias in the set-alias log lines.
     */
    private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        mMessage = message.getContent();

        // The topic takes precedence; the alias is recorded only when the message has no topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // The static flag is set before the post, so any handler that runs on the event already
        // sees it.
        FragmentConversationList.isForceUpdateActiveConversation = true;
        EventBus.getDefault().post("unread_msg_notify_changed");
        // All extras are strings, and the ids are parsed to int; for example
        // {"action":"ticket","ticket_id":"42"} opens TicketDetailActivity with ticket_id 42.
        Map<String, String> extraMap = message.getExtra();
        String action = extraMap.get("action");
        String conversation_id = extraMap.get("conversation_id");
        String ticket_id = extraMap.get("ticket_id");
        String track_id = extraMap.get("track_id");
        // This uses the same bundle keys as the Huawei receiver, and a conversation opens only
        // when a non-empty id is present.
        if ("conversation".equals(action) && !TextUtils.isEmpty(conversation_id)) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", Integer.parseInt(conversation_id));
            bundle.putString("track_id", track_id);
            bundle.putBoolean("isColleagues", false);
            bundle.putBoolean("isHistoryConversation", false);
            Intent intent = new Intent(context, ConversationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
        // Here, unlike the Huawei path, the ticket screen requires a non-empty ticket_id.
        if ("ticket".equals(action) && !TextUtils.isEmpty(ticket_id)) {
            Intent intent = new Intent(context, TicketDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ticket_id", Integer.parseInt(ticket_id));
            context.startActivity(intent);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        mMessage = message.getContent();

        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        // Only the arrival of a notification counts toward unread here, matching what
        // MQMessageReceiver does for its broadcast; pass-through messages do not.
        SharedPref.getInstance().addUnReadHelpCount();
        EventBus.getDefault().post("unread_msg_notify_changed");
        Log.d("xiaomi", message.toString());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing arguments become null; for example, the list ["abc"] gives cmdArg1 "abc" and
        // cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        if ("register".equals(command)) {
            // A result code of 0 is the only one treated as success; on any other code the stored
            // value is left unchanged.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
                LogUtils.d("lorcan", "set " + mAlias + " successs!");
            } else {
                // On failure mAlias still holds the previous value, so this line logs the old
                // alias rather than the requested one.
                LogUtils.d("lorcan", "set " + mAlias + " failed!");
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // For accept-time, the first argument is the start of the window and the second is
                // its end.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                // This is the same register handling as in onCommandResult, keeping the id only on
                // result code 0.
                mRegId = cmdArg1;
            }
        }
    }
}
