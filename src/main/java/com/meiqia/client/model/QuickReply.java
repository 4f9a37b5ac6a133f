package com.meiqia.client.model;

/**
 * 快捷回复. content_type is "text" or "rich_text" (then rich_content holds the rich text);
 * parent is not sent by the server: the screen sets it to the group's title.
 */
public class QuickReply {

    private String title;
    private String content;
    private String content_type;
    private String rich_content;
    private String parent;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getContent_type() {
        return content_type;
    }

    public String getRich_content() {
        return rich_content;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }
}
