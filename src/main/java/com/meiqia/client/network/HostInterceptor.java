/*
 * Rewrites the scheme, host and port of outgoing requests whose host ends with .example, using the
 * URL in the backend.url system property.
 */
package com.meiqia.client.network;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 主机设置：系统属性 backend.url（如 http://127.0.0.1:8080）存在时，发往代码中 *.example 主机的请求
 * 改发到该地址，路径和查询参数不变；未设置时请求原样发出。
 */
public class HostInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The property is read on every request; when it is unset the default empty string makes
        // HttpUrl.parse return null, so the request passes unchanged.
        HttpUrl backend = HttpUrl.parse(System.getProperty("backend.url", ""));
        if (backend != null && request.url().host().endsWith(".example")) {
            HttpUrl url = request.url().newBuilder()
                    .scheme(backend.scheme()).host(backend.host()).port(backend.port()).build();
            request = request.newBuilder().url(url).build();
        }
        return chain.proceed(request);
    }
}
