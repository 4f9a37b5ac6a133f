/*
 * Message with content type "rich_text" that carries rich_content text and an ApiParams extra. Its
 * constructor sets no adapter type of its own.
 */
package com.meiqia.client.model;

import com.meiqia.client.network.ApiParams;

public class MRichReplyMessage extends MMessage {
    private String rich_content;
    private ApiParams extra;

    public MRichReplyMessage() {
        super();
        setContent_type("rich_text");
    }

    public String getRich_content() {
        return rich_content;
    }

    public void setRich_content(String rich_content) {
        this.rich_content = rich_content;
    }

    public ApiParams getExtra() {
        return extra;
    }

    public void setExtra(ApiParams extra) {
        this.extra = extra;
    }
}
