// Stand-in for the vendor chat SDK's message bean (com.meiqia.core.bean.MQMessage); the SDK can't be had.
package com.meiqia.core.bean;

/**
 * One text message of the help chat, sent from this device or by the help service.
 */
public class MQMessage {
    private final String mContent;
    private final long mCreatedOn;
    private final boolean mFromService;
    private boolean mRead;

    public MQMessage(String content, long createdOn, boolean fromService) {
        mContent = content;
        mCreatedOn = createdOn;
        mFromService = fromService;
        // what this device sends is read by its sender
        mRead = !fromService;
    }

    public String getContent() {
        return mContent;
    }

    public long getCreatedOn() {
        return mCreatedOn;
    }

    public boolean isFromService() {
        return mFromService;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }
}
