/*
 * A Retrofit converter factory that turns a response body into an org.json JSONObject or a plain
 * String, chosen by the declared return type, and declines every other type.
 */
package com.meiqia.client.network.factory;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 把响应体转换为 org.json 的 JSONObject 或原始字符串，其余类型交给后面的转换器
 */
public class JSONConverterFactory extends Converter.Factory {

    public static JSONConverterFactory create() {
        return new JSONConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Compared by identity, so only the exact JSONObject class matches.
        if (type == JSONObject.class) {
            return new Converter<ResponseBody, JSONObject>() {
                @Override
                public JSONObject convert(ResponseBody value) throws IOException {
                    try {
                        // string() reads the whole body into memory before parsing.
                        return new JSONObject(value.string());
                    } catch (JSONException e) {
                        // A malformed body becomes an IOException, so it reaches callers through
                        // Retrofit's normal failure path.
                        throw new IOException(e);
                    }
                }
            };
        }
        if (type == String.class) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody value) throws IOException {
                    return value.string();
                }
            };
        }
        // Returning null makes Retrofit ask the next registered converter factory.
        return null;
    }
}
