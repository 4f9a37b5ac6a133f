package com.meiqia.client.stroage.model;

import com.meiqia.client.model.QuickReply;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A row of the quick replies list and of the `QuickReplyViewItem` table: itemType 0 is a group
 * header (title = the group's title), 1 a reply (parent = its group's title).
 */
public class QuickReplyViewItem extends BaseModel {
    private int id;
    private int itemType;
    private String parent;
    private String title;
    private String content;
    private String content_type;
    private String rich_content;

    public QuickReplyViewItem() {
    }

    /**
     * 分组项：a group header showing the group's title.
     */
    public QuickReplyViewItem(String groupTitle) {
        this.itemType = 0;
        this.title = groupTitle;
    }

    /**
     * 快捷回复项：one reply of the group named by its parent.
     */
    public QuickReplyViewItem(QuickReply reply) {
        this.itemType = 1;
        this.parent = reply.getParent();
        this.title = reply.getTitle();
        this.content = reply.getContent();
        this.content_type = reply.getContent_type();
        this.rich_content = reply.getRich_content();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getRich_content() {
        return rich_content;
    }

    public void setRich_content(String rich_content) {
        this.rich_content = rich_content;
    }
}
