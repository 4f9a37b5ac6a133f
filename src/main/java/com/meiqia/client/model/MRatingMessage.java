/*
 * Rating result message whose constructor sets adapter type 14 (TYPE_ADAPTER_RATING_RESULT).
 */
package com.meiqia.client.model;

/**
 * Description:  客服评价消息
 */
public class MRatingMessage extends MMessage {

    /**
     * level is meant to hold one of these three codes, but setLevel does not check. An unset level
     * is 0, the same as BAD_COMMENT.
     */
    public static final int GOOD_COMMENT = 2;
    public static final int NORMAL_COMMENT = 1;
    public static final int BAD_COMMENT = 0;
    private int level;
    private String eva_type;

    public MRatingMessage() {
        super();
        setAdapterType(TYPE_ADAPTER_RATING_RESULT);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getEva_type() {
        return eva_type;
    }

    public void setEva_type(String eva_type) {
        this.eva_type = eva_type;
    }
}
