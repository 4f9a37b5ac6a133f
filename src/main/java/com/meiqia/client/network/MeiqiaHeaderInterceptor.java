/*
 * Adds the Authorization token plus User-Agent, app version and platform headers to each request
 * once MeiqiaEngine.token is non-empty; with a null or empty token the request passes through
 * unchanged.
 */
package com.meiqia.client.network;

import android.text.TextUtils;

import com.meiqia.client.utils.CommonUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class MeiqiaHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response response;
        if (TextUtils.isEmpty(MeiqiaEngine.token)){
            response = chain.proceed(originalRequest);
        } else {
            // addHeader appends rather than replaces, so a request already carrying any of these
            // names sends both values.
            Request ultimateRequest = originalRequest.newBuilder()
                    .addHeader("Authorization", MeiqiaEngine.token)
                    .addHeader("User-Agent", CommonUtils.getUserAgent())
                    .addHeader("app_version", CommonUtils.getVersionName())
                    .addHeader("app_platform", "android")
                    .method(originalRequest.method(), originalRequest.body())
                    .build();

            response = chain.proceed(ultimateRequest);
        }
        return response;
    }
}
