// Stand-in for the vendor chat SDK's entry point (com.meiqia.core.MQManager); the SDK and its help service can't be had.
package com.meiqia.core;

import android.content.Context;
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
 * The help chat on this device only: it keeps the client info and the messages sent from the
 * help chat screen for the life of the process. With no help service behind it no agent ever
 * replies, so there is never an unread message. Callbacks arrive on the main thread, later, as
 * the SDK's network answers do.
 */
public class MQManager {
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

    public void getUnreadMessages(String clientId, final OnGetMessageListCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new ArrayList<MQMessage>());
            }
        });
    }

    /**
     * For the help chat screen (MQChatActivity).
     */
    public MQMessage sendTextMessage(String content) {
        MQMessage message = new MQMessage(content, System.currentTimeMillis());
        mMessages.add(message);
        return message;
    }

    /**
     * For the help chat screen: the messages sent so far, oldest first.
     */
    public List<MQMessage> getMessages() {
        return new ArrayList<>(mMessages);
    }
}
