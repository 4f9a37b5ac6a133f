/*
 * Message with content type "rich_text" whose extra object can be read here.
 */
package com.meiqia.client.model;

public class MRichTextMessage extends MMessage {


    private Object extra;

    public MRichTextMessage() {
        super();
        setContent_type("rich_text");
    }

    public Object getExtra() {
        return extra;
    }
}
