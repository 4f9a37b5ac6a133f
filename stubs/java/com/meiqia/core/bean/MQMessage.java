// Stand-in for the vendor chat SDK's message bean (com.meiqia.core.bean.MQMessage); the SDK can't be had.
package com.meiqia.core.bean;

/**
 * One text message of the help chat.
 */
public class MQMessage {
    private final String mContent;
    private final long mCreatedOn;

    public MQMessage(String content, long createdOn) {
        mContent = content;
        mCreatedOn = createdOn;
    }

    public String getContent() {
        return mContent;
    }

    public long getCreatedOn() {
        return mCreatedOn;
    }
}
