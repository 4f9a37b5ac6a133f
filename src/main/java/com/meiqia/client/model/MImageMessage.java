package com.meiqia.client.model;

/**
 * 图片消息. picUrl is the uploaded picture (media_url of the event), localPath the file picked on
 * this device before it is uploaded.
 */
public class MImageMessage extends MMessage {

    private String picUrl;
    private String localPath;

    public MImageMessage() {
        super();
        setContent_type("photo");
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
