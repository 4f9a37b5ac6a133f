/*
 * Stores the client's settings and small cached values in the app's default SharedPreferences
 * through one lazily created instance. The constructor fills the static preference handle, so
 * callers reach every getter and setter through getInstance. The per-agent switches and the
 * disturb times use the stored agent name as a key prefix, and the audience and status color use
 * the stored token. List positions, search history, input caches, the help counter and flags use
 * fixed or caller-given keys. Every setter writes with apply, which updates the in-memory values
 * at once and saves to disk in the background.
 */
package com.meiqia.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meiqia.client.MQApplication;

public class SharedPref {
    /**
     * Holds the single instance, created on the first call to getInstance.
     */
    private static SharedPref sharedPref;
    /**
     * Static but assigned only in the constructor, so it stays null until getInstance has run
     * once.
     */
    private static SharedPreferences sp;

    private SharedPref(){
        // Reads the default preference file of the application object returned by
        // MQApplication.getInstance.
        Context context = MQApplication.getInstance();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPref getInstance() {
        if(sharedPref == null) {
            sharedPref = new SharedPref();
        }
        return sharedPref;
    }

    public void setAgentHindSwitch(boolean isChecked) {
        SharedPreferences.Editor editor = sp.edit();
        // The key is the agent name followed by a suffix, so each agent keeps its own value.
        // Before setAgentName is called, the prefix is the literal default agentName.
        editor.putBoolean(getAgentName() + "agent_hind_switch", isChecked);
        editor.apply();
    }

    /**
     * 系统通知开关
     * @param isChecked boolean 是否需要提示
     */
    public void setNotificationSwitch(boolean isChecked) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(getAgentName() + "notification_switch", isChecked);
        editor.apply();
    }

    public boolean getNotificationSwitch() {
        // Defaults to true, so notifications are on for an agent who never changed the switch.
        return sp.getBoolean(getAgentName() + "notification_switch", true);
    }

    public boolean getNewMessageNotifySwitch() {
        // Uses the same agent-prefixed scheme as the notification switch; an unset value reads as
        // enabled.
        return sp.getBoolean(getAgentName() + "new_message_notify" , true);
    }

    public void setNewMessageSwitch(boolean isChecked) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(getAgentName() + "new_message_notify" , isChecked);
        editor.apply();
    }

    public boolean getNewConversationNotifySwitch() {
        return sp.getBoolean(getAgentName() + "new_conversation_notify" , true);
    }

    public void setNewConversationSwitch(boolean isChecked) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(getAgentName() + "new_conversation_notify" , isChecked);
        editor.apply();
    }

    /**
     * 设置提醒是否需要震动
     * @param isChecked boolean 是否需要震动
     */
    public void setVibrateSwitch(boolean isChecked) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(getAgentName() + "vibrate_switch", isChecked);
        editor.apply();
    }

    public boolean getVibrateSwitch() {
        return sp.getBoolean(getAgentName() + "vibrate_switch", true);
    }

    /**
     * 设置是否自动切换在线状态
     * @param isChecked boolean
     */
    public void setAutoChangeStateSwitch(boolean isChecked) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(getAgentName() + "auto_change_state_switch", isChecked);
        editor.apply();
    }

    public boolean getAutoChangeStateSwitch() {
        // Unlike the notification and vibrate switches, this one defaults to false.
        return sp.getBoolean(getAgentName() + "auto_change_state_switch", false);
    }

    public void setDisturbStartTime(String startTime) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(getAgentName() + "DisturbStartTime", startTime);
        editor.apply();
    }

    public String getDisturbStartTime() {
        // Stored as a JSON string. When unset, the start defaults to h 18 and m 0, and the end
        // below defaults to h 8 and m 0.
        return sp.getString(getAgentName() + "DisturbStartTime", "{\"h\":18,\"m\":0}");
    }

    public void setDisturbEndTime(String endTime) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(getAgentName() + "DisturbEndTime", endTime);
        editor.apply();
    }

    public String getDisturbEndTime() {
        return sp.getString(getAgentName() + "DisturbEndTime", "{\"h\":8,\"m\":0}");
    }

    public void setCustomerSelectPositionCookie(String customerSelectPositionCookie) {
        SharedPreferences.Editor editor = sp.edit();
        // The key has no agent prefix, so the saved position is shared by whichever agent is
        // logged in.
        editor.putString("CustomerSelectPosition", customerSelectPositionCookie);
        editor.apply();
    }

    public String getCustomerSelectPositionCookie() {
        // Returns null when nothing has been saved.
        return sp.getString("CustomerSelectPosition", null);
    }

    public void setHistoryCustomerSelectPositionCookie(String historyCustomerSelectPositionCookie) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("HistoryCustomerSelectPosition", historyCustomerSelectPositionCookie);
        editor.apply();
    }

    public String getHistoryCustomerSelectPositionCookie() {
        return sp.getString("HistoryCustomerSelectPosition", null);
    }

    public String getHistorySearch(String key) {
        // The caller supplies the whole key, so callers must keep their keys distinct from the
        // fixed keys used in this class.
        return sp.getString(key, null);
    }

    public void setHistorySearch(String key, String historySearch) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, historySearch);
        editor.apply();
    }

    public String getCustomerInputCache(String cookie) {
        // The key is the cookie plus the suffix cache, so cookie c9 reads c9cache. An unset entry
        // yields an empty string rather than null.
        return sp.getString(cookie + "cache", "");
    }

    public void setCustomerInputCache(String cookie, String content) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(cookie + "cache", content);
        editor.apply();
    }

    public void setAgentName(String name) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("agentName", name);
        editor.apply();
    }

    public String getAgentName() {
        // The default is the literal string agentName, which then serves as the prefix for every
        // agent-keyed setting.
        return sp.getString("agentName", "agentName");
    }

    public void setBrowserId(String browser_id) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("browserId", browser_id);
        editor.apply();
    }

    public String getBrowserId() {
        return sp.getString("browserId", null);
    }

    public void setToken(String token) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", token);
        editor.apply();
    }

    public String getToken() {
        return sp.getString("token", null);
    }

    public void setAudience(String audience) {
        SharedPreferences.Editor editor = sp.edit();
        // The key is prefixed with the current token. If no token is stored, string concatenation
        // turns the null prefix into the text null, giving the key nullaudience.
        editor.putString(getToken() + "audience", audience);
        editor.apply();
    }

    public String getAudience() {
        return sp.getString(getToken() + "audience", null);
    }

    public void setOnlineOfflineColor(int color) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(getToken() + "OnlineOfflineColor", color);
        editor.apply();
    }

    public int getOnlineOfflineColor() {
        // Returns 0 when no color has been stored for this token.
        return sp.getInt(getToken() + "OnlineOfflineColor", 0);
    }

    public void addUnReadHelpCount() {
        SharedPreferences.Editor editor = sp.edit();
        // Reads, increments and writes back, so a count of 2 becomes 3. The counter is global
        // rather than per agent or per token.
        int unReadHelpMsgCount = getUnReadHelpMsgCount();
        unReadHelpMsgCount++;
        editor.putInt("UnReadHelpMessageCount", unReadHelpMsgCount);
        editor.apply();
    }

    public void clearUnReadHelpCount() {
        SharedPreferences.Editor editor = sp.edit();
        // Writes 0 instead of removing the key; reads return 0 either way.
        editor.putInt("UnReadHelpMessageCount", 0);
        editor.apply();
    }

    public int getUnReadHelpMsgCount() {
        return sp.getInt("UnReadHelpMessageCount", 0);
    }

    public void saveHuaweiToken(String token) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("HuaWeiToken", token);
        editor.apply();
    }

    public String getHuaweiToken() {
        // Returns an empty string, not null, when nothing is stored.
        return sp.getString("HuaWeiToken", "");
    }

    public void savePermissionHasChanged(boolean hasChanged) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("permission_changed", hasChanged);
        editor.apply();
    }

    public boolean hasPermissionChanged() {
        // Stays false until savePermissionHasChanged stores true.
        return sp.getBoolean("permission_changed", false);
    }
}
