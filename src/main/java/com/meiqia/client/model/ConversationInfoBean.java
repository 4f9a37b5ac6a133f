package com.meiqia.client.model;

import com.meiqia.client.network.model.CustomAttrsResp;

/**
 * One key/value row of the client info popup; customAttrsResp describes the row when it is a
 * custom attribute.
 */
public class ConversationInfoBean {

    private String key;
    private String keyValue;
    private CustomAttrsResp customAttrsResp;

    public ConversationInfoBean(String key, String keyValue) {
        this.key = key;
        this.keyValue = keyValue;
    }

    public String getKey() {
        return key;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    public CustomAttrsResp getCustomAttrsResp() {
        return customAttrsResp;
    }

    public void setCustomAttrsResp(CustomAttrsResp customAttrsResp) {
        this.customAttrsResp = customAttrsResp;
    }

    /**
     * Two rows are the same row when key and value match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConversationInfoBean)) {
            return false;
        }
        ConversationInfoBean other = (ConversationInfoBean) o;
        return (key == null ? other.key == null : key.equals(other.key))
                && (keyValue == null ? other.keyValue == null : keyValue.equals(other.keyValue));
    }

    @Override
    public int hashCode() {
        return 31 * (key == null ? 0 : key.hashCode()) + (keyValue == null ? 0 : keyValue.hashCode());
    }
}
