/*
 * One titled group of quick replies; neither field has a setter, so instances are read-only once
 * built.
 */
package com.meiqia.client.model;

import java.util.List;

/**
 * 快捷回复分组.
 */
public class QuickReplyGroup {

    private String title;
    private List<QuickReply> quick_replies;

    public String getTitle() {
        return title;
    }

    public List<QuickReply> getQuick_replies() {
        return quick_replies;
    }
}
