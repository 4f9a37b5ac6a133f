/*
 * Wraps one shared Gson instance for writing and reading JSON; fromJson chooses how to read by the
 * input's runtime type.
 */
package com.meiqia.client.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Gson 转换. fromJson 既收 JSON 文本, 也收 Gson 已解析的对象(如接口返回的 LinkedTreeMap)
 */
public class GsonUtils {
    private static final Gson sGson = new Gson();

    public static String toJson(Object object) {
        return sGson.toJson(object);
    }

    public static <T> T fromJson(Object json, Class<T> clazz) {
        // A Class is also a Type, so both overloads end up in the same method.
        return fromJson(json, (Type) clazz);
    }

    public static <T> T fromJson(Object json, Type type) {
        // Null input gives null rather than an exception.
        if (json == null) {
            return null;
        }
        if (json instanceof String) {
            return sGson.fromJson((String) json, type);
        }
        if (json instanceof JsonElement) {
            return sGson.fromJson((JsonElement) json, type);
        }
        // Any other object, such as a map that Gson built earlier, is turned into a JSON tree and
        // then read back as the requested type.
        return sGson.fromJson(sGson.toJsonTree(json), type);
    }
}
