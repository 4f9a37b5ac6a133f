/*
 * Describes one custom client attribute. meta_data lists its options, and each option has its own
 * deleted flag, separate from the attribute's.
 */
package com.meiqia.client.network.model;

import java.util.List;

/**
 * 客户自定义字段：名称、类型（string、single_choice 等）、是否已删除和可选值
 */
public class CustomAttrsResp {
    private String name;
    private String type;
    private boolean deleted;
    private List<CustomAttrsCheckResp> meta_data;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * type is the only field with a setter, so it is the only value that can change after the
     * object is built.
     */
    public void setType(String type) {
        this.type = type;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public List<CustomAttrsCheckResp> getMeta_data() {
        return meta_data;
    }
}
