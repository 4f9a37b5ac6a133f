/*
 * Holds the most recently stored custom attribute definitions and their ordering in one shared
 * instance. Callers fill it with the setters, read it or search it by name, and reset it with
 * clear; both lists are null until set and after clear.
 */
package com.meiqia.client.manager;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.meiqia.client.network.model.CustomAttrsOrderResp;
import com.meiqia.client.network.model.CustomAttrsResp;

import java.util.List;

public class CustomAttrsManager {

    private List<CustomAttrsResp> customAttrsRespList;
    private List<CustomAttrsOrderResp> customAttrsOrderRespList;

    private static CustomAttrsManager instance;

    private CustomAttrsManager() {

    }

    /**
     * Each call takes the class lock before the null check, so concurrent first calls still create
     * only one instance.
     */
    public static CustomAttrsManager getInstance() {
        synchronized (CustomAttrsManager.class) {
            if (instance == null) {
                instance = new CustomAttrsManager();
            }
        }
        return instance;
    }

    public List<CustomAttrsResp> getCustomAttrsRespList() {
        return customAttrsRespList;
    }

    public void setCustomAttrsRespList(List<CustomAttrsResp> customAttrsRespList) {
        this.customAttrsRespList = customAttrsRespList;
    }

    public List<CustomAttrsOrderResp> getCustomAttrsOrderRespList() {
        return customAttrsOrderRespList;
    }

    public void setCustomAttrsOrderRespList(List<CustomAttrsOrderResp> customAttrsOrderRespList) {
        this.customAttrsOrderRespList = customAttrsOrderRespList;
    }

    /**
     * 根据key获取自定义属性
     *
     * @param key
     * @return
     */
    @Nullable
    public CustomAttrsResp getCustomAttrsRespByKey(String key) {
        // Returns null before any list has been set or after clear.
        if (customAttrsRespList == null) {
            return null;
        }
        for (CustomAttrsResp customAttrsResp : customAttrsRespList) {
            // TextUtils.equals treats two nulls as equal, so a null key matches an entry whose
            // name is null; the first match wins.
            if (TextUtils.equals(key, customAttrsResp.getName())) {
                return customAttrsResp;
            }
        }
        return null;
    }

    public void clear() {
        customAttrsRespList = null;
        customAttrsOrderRespList = null;
    }
}
