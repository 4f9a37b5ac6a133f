/*
 * Logs each request's method, URL, response status code and elapsed milliseconds at debug level
 * through Logger.
 */
package com.meiqia.client.network;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 打印请求和响应状态
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long startTime = System.currentTimeMillis();
        // If proceed throws, nothing is logged and the exception propagates; the timing covers the
        // rest of the chain up to the response headers, not reading the body.
        Response response = chain.proceed(request);
        Logger.d(request.method() + " " + request.url() + " -> " + response.code()
                + " (" + (System.currentTimeMillis() - startTime) + "ms)");
        return response;
    }
}
