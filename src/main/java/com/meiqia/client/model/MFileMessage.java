package com.meiqia.client.model;

/**
 * 文件消息. url is the file on the server (media_url of the event); fileState tells the chat row
 * which of its four looks to show.
 */
public class MFileMessage extends MMessage {

    // The values ConversationAdapter switches on (its downloadSuccess/downloading/downloadInit/
    // downloadFailed row states).
    public static final int FILE_STATE_SUCCESS = 0;// 已下载
    public static final int FILE_STATE_DOWNLOADING = 1;// 下载中
    public static final int FILE_STATE_INIT = 2;// 未下载
    public static final int FILE_STATE_FAILED = 3;// 下载失败

    private String url;
    private int fileState = FILE_STATE_INIT;
    // 下载进度 0-100
    private int progress;

    public MFileMessage() {
        super();
        setContent_type("file");
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getFileState() {
        return fileState;
    }

    public void setFileState(int fileState) {
        this.fileState = fileState;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
