package com.meiqia.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.meiqia.client.MQApplication;
import com.meiqia.client.stroage.model.Conversation;

/**
 * Keeps, on this device, the e-mail and password of the last sign-in (the login screen fills them
 * in) and the conversation opened last (the chat screen falls back to it).
 */
public class DBUtil {
    private static DBUtil dbUtil;
    private SharedPreferences sp;
    private Gson mGson = new Gson();

    private DBUtil() {
        sp = MQApplication.getInstance().getSharedPreferences("db_util", Context.MODE_PRIVATE);
    }

    public static synchronized DBUtil getInstance() {
        if (dbUtil == null) {
            dbUtil = new DBUtil();
        }
        return dbUtil;
    }

    public void saveUsernameAndPassword(String username, String password) {
        sp.edit().putString("username", username).putString("password", password).apply();
    }

    /**
     * @return {e-mail, password}, or null before the first sign-in
     */
    public String[] getUsernameAndPassword() {
        String username = sp.getString("username", null);
        if (username == null) {
            return null;
        }
        return new String[]{username, sp.getString("password", "")};
    }

    public void saveConversation(Conversation conversation) {
        sp.edit().putString("conversation", mGson.toJson(conversation)).apply();
    }

    /**
     * @return the conversation saved last, or null
     */
    public Conversation getConversation() {
        return mGson.fromJson(sp.getString("conversation", null), Conversation.class);
    }
}
