// Stand-in for Xiaomi's push SDK message (com.xiaomi.mipush.sdk.MiPushMessage); the SDK and its push service can't be had.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message as the push service hands it to the app's {@link PushMessageReceiver}: its text, the
 * topic or alias it was sent to, and its key/value extras.
 */
public class MiPushMessage implements Serializable {
    private String mContent;
    private String mTopic;
    private String mAlias;
    private HashMap<String, String> mExtra = new HashMap<>();

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public Map<String, String> getExtra() {
        return mExtra;
    }

    public void setExtra(Map<String, String> extra) {
        mExtra = new HashMap<>(extra);
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + mContent + ", topic=" + mTopic + ", alias=" + mAlias + ", extra=" + mExtra + "}";
    }
}
