/*
 * A string-keyed map of request-body values that can be built in one chained expression.
 */
package com.meiqia.client.network;

import java.util.HashMap;

/**
 * 请求体参数，由 Gson 序列化为 JSON 对象
 */
public class ApiParams extends HashMap<String, Object> {

    public ApiParams() {
    }

    public ApiParams(String key, Object value) {
        put(key, value);
    }

    /**
     * Puts the entry and returns this same map, so calls chain; a repeated key replaces its
     * earlier value, as HashMap.put does.
     */
    public ApiParams with(String key, Object value) {
        put(key, value);
        return this;
    }
}
