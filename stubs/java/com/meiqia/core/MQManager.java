// Stand-in for the vendor chat SDK's entry point (com.meiqia.core.MQManager); the SDK and its help service can't be had.
package com.meiqia.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.meiqia.core.bean.MQMessage;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.core.callback.OnGetMessageListCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The help chat of this device, kept for the life of the process: the client info, the messages
 * sent from the help chat screen and those the help service sends back. A message from the service
 * stays unread until the chat screen shows it, and its arrival is broadcast to the app as the SDK
 * does (new_msg_received_action). This device has one help conversation, so the client id asked
 * for names it whatever it is. Callbacks arrive on the main thread, later, as the SDK's network
 * answers do.
 */
public class MQManager {
    /** The broadcast the SDK sends the app's package when a help message arrives. */
    static final String ACTION_NEW_MESSAGE = "new_msg_received_action";
    private static MQManager sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mClientInfo = new HashMap<>();
    private final List<MQMessage> mMessages = new ArrayList<>();

    private MQManager() {
    }

    public static synchronized MQManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MQManager();
        }
        return sInstance;
    }

    public void setClientInfo(Map<String, String> clientInfo, final OnClientInfoCallback callback) {
        mClientInfo.putAll(clientInfo);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /**
     * The service's messages this device has not shown yet, oldest first.
     */
    public void getUnreadMessages(String clientId, final OnGetMessageListCallback callback) {
        final List<MQMessage> unread = new ArrayList<>();
        synchronized (this) {
            for (MQMessage message : mMessages) {
                if (!message.isRead()) {
                    unread.add(message);
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(unread);
            }
        });
    }

    /**
     * For the help chat screen (MQChatActivity).
     */
    public synchronized MQMessage sendTextMessage(String content) {
        MQMessage message = new MQMessage(content, System.currentTimeMillis(), false);
        mMessages.add(message);
        return message;
    }

    /**
     * For the help chat screen: every message so far, oldest first; showing them marks them read.
     */
    public synchronized List<MQMessage> getMessages() {
        for (MQMessage message : mMessages) {
            message.setRead(true);
        }
        return new ArrayList<>(mMessages);
    }

    /**
     * The help service's side: a reply reaching this device (tests play the service with it).
     */
    public synchronized MQMessage receiveServiceMessage(Context context, String content) {
        MQMessage message = new MQMessage(content, System.currentTimeMillis(), true);
        mMessages.add(message);
        context.sendBroadcast(new Intent(ACTION_NEW_MESSAGE).setPackage(context.getPackageName()));
        return message;
    }
}
