package com.meiqia.client.model;

/**
 * 语音消息. voiceUrl is the uploaded file (media_url of the event), localPath the recorded or
 * downloaded file on this device.
 */
public class MVoiceMessage extends MMessage {

    private String voiceUrl;
    private String localPath;
    /**
     * Seconds; -1 until the file is on this device and its length is known.
     */
    private int duration = -1;

    public MVoiceMessage() {
        super();
        setContent_type("audio");
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
