/*
 * Pairs a custom attribute name with a visible flag, both exposed through getters and setters.
 */
package com.meiqia.client.network.model;

public class CustomAttrsOrderResp {

    private String attr_name;
    /**
     * A primitive boolean, so it reads false when never set.
     */
    private boolean visible;

    public String getAttr_name() {
        return attr_name;
    }

    public void setAttr_name(String attr_name) {
        this.attr_name = attr_name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
