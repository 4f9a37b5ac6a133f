/*
 * Receives Huawei push callbacks: it saves the push token to SharedPref, logs raw push payloads
 * and plugin report results, and reacts when a notification is opened or its button is clicked. On
 * a click, onEvent first cancels the shown notification by its id. It then hands the extras to
 * openNotification, which reads the JSON array in "pushMsg" and starts either ConversationActivity
 * or TicketDetailActivity. After its own handling, onEvent always passes the event on to the
 * superclass.
 */
package com.meiqia.client.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.meiqia.client.ui.ConversationActivity;
import com.meiqia.client.ui.TicketDetailActivity;
import com.meiqia.client.utils.SharedPref;
import com.orhanobut.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuaWeiReceiver extends PushEventReceiver {
    public static final String TAG = HuaWeiReceiver.class.getName();

    /**
     * [基础能力]获取token的订阅方法
     */
    @Override
    public void onToken(Context context, String token, Bundle ext) {
        // belongId is read only for the log line; only the token is persisted.
        String belongId = ext.getString("belongId");
        String content = "获取token和belongId成功，token = " + token + ",belongId = " + belongId;
        Log.d(TAG, content);
        SharedPref.getInstance().saveHuaweiToken(token);
    }

    /**
     * [基础能力]Push消息的订阅方法
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // The payload is decoded as UTF-8 only to log it; a decoding failure is printed and
            // otherwise ignored.
            String content = "收到一条Push消息： " + new String(msg, "UTF-8");
            Log.d(TAG, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false whether or not decoding succeeded.
        return false;
    }

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // 0 is the default when the extra is absent, so the cancel step is skipped when no id
            // came with the event.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }

            String content = "收到通知附加消息： " + extras.getString("pushMsg");
            // Any Activity launch happens inside openNotification, before the log line is written.
            openNotification(context, extras);
            Log.d(TAG, content);
        } else if (PushReceiver.Event.PLUGINRSP.equals(event)) {
            // reportType 1 marks a location report and 2 a tag report; any other value logs the
            // result with an empty prefix.
            final int TAG_OPERATION = 2; //设置标签；
            final int LBS_OPERATION = 1; //定位；
            int action = extras.getInt("reportType", -1);
            boolean result = extras.getBoolean("isReportSuccess", false);
            String operation = "";
            if (LBS_OPERATION == action) {
                operation = "LBS report result :";
            } else if (TAG_OPERATION == action) {
                operation = "TAG report result :";
            }
            Log.d(TAG, operation + result);
        }

        // Every event reaches the superclass, including the ones handled above.
        super.onEvent(context, event, extras);
    }

    /**
     * 根据透传数据打开Activity
     */
    private void openNotification(Context ctx, Bundle extras) {
        // "pushMsg" is read as a JSON array of objects. The action comes from the first object
        // that has a non-empty one. Once the action is set, that object and every later one
        // overwrite the ids, so the last object wins. For
        // [{"action":"conversation","conversation_id":"12"},{"x":1}], the second object resets
        // conversation_id to "" and nothing is opened.
        String msg = extras.getString("pushMsg");
        String action = "";
        // -1 stays only if no object was read as a ticket; optInt gives 0 when an object lacks
        // "ticket_id".
        int ticket_id = -1;
        String conversation_id = "";
        String track_id = "";
        try {
            JSONArray msgArray = new JSONArray(msg);
            for (int i = 0, len = msgArray.length(); i < len; i++) {
                JSONObject msgObject = msgArray.getJSONObject(i);
                if (TextUtils.isEmpty(action)) {
                    action = msgObject.optString("action");
                }
                if ("conversation".equals(action)) {
                    conversation_id = msgObject.optString("conversation_id");
                    track_id = msgObject.optString("track_id");
                }
                if ("ticket".equals(action)) {
                    ticket_id = msgObject.optInt("ticket_id");
                }
            }
        } catch (Exception e) {
            // On any parse failure nothing is opened.
            Logger.w(TAG, "Unexpected: extras is not a valid json", e);
            return;
        }

        if ("conversation".equals(action) && !TextUtils.isEmpty(conversation_id)) {
            Bundle bundle = new Bundle();
            bundle.putString("track_id", track_id);
            // conversation_id is a numeric string that is stored as an int under "id".
            bundle.putInt("id", Integer.parseInt(conversation_id));
            bundle.putBoolean("isColleagues", false);
            bundle.putBoolean("isHistoryConversation", false);
            Intent intent = new Intent(ctx, ConversationActivity.class);
            // NEW_TASK is needed because a receiver context is not an Activity, and starting an
            // Activity from such a context requires the flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            ctx.startActivity(intent);
        }
        // Unlike the conversation branch, there is no id check, so the ticket screen opens with -1
        // or 0 when no id was read.
        if ("ticket".equals(action)) {
            Intent intent = new Intent(ctx, TicketDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ticket_id", ticket_id);
            ctx.startActivity(intent);
        }
    }
}
