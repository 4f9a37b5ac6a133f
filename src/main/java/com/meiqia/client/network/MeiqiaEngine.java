/*
 * Builds and holds the Retrofit clients: a main API client with ten-second timeouts and header,
 * logging and host interceptors, an upload client, and a fresh download client per call whose
 * responses are wrapped for progress reporting. The static token and browser_id are shared
 * process-wide. MeiqiaHeaderInterceptor reads token on each request, so initAuthorization can run
 * after the engine is built and still affect later calls. Static Gson helpers convert objects to
 * JSON text and to string maps.
 */
package com.meiqia.client.network;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.meiqia.client.network.factory.JSONConverterFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络引擎
 */
public final class MeiqiaEngine {
    public static String browser_id;
    public static String token;
    private static final Gson sGson = new Gson();

    public static void initAuthorization(String token, String browser_id) {
        MeiqiaEngine.token = token;
        MeiqiaEngine.browser_id = browser_id;
    }

    private MeiqiaApi mMeiqiaApi;
    private UploadApi mUploadApi;

    public static final String PUSH_JS = "ws://push.example/pusher/";
    public static final String MEIQIA_API_BASE_URL = "https://api.example/";
    public static final String UPLOAD_API_BASE_URL = "https://upload.example/";

    public MeiqiaEngine() {
        initMeiqiaApi();
        initUploadApi();
    }

    private void initMeiqiaApi() {
        // Application interceptors run in the order they are added, so LoggingInterceptor gets the
        // request after the auth headers are set, and HostInterceptor gets it last before it
        // leaves.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new MeiqiaHeaderInterceptor())
                .addInterceptor(new LoggingInterceptor())
                .addInterceptor(new HostInterceptor())
                .build();

        // Converter factories are asked in order, and JSONConverterFactory comes first; Gson
        // accepts any type, so it must stay last or it would take every response.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(MEIQIA_API_BASE_URL)
                .client(client)
                .addConverterFactory(JSONConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        mMeiqiaApi = retrofit.create(MeiqiaApi.class);
    }

    private void initUploadApi() {
        // This client has OkHttp's default timeouts and no MeiqiaHeaderInterceptor, so uploads go
        // out without the Authorization header added for the main API.
        Retrofit uploadRetrofit = new Retrofit.Builder()
                .baseUrl(UPLOAD_API_BASE_URL)
                .client(new OkHttpClient.Builder().addInterceptor(new HostInterceptor()).build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        mUploadApi = uploadRetrofit.create(UploadApi.class);
    }

    public MeiqiaApi getMeiqiaApi() {
        return mMeiqiaApi;
    }

    public UploadApi getUploadApi() {
        return mUploadApi;
    }

    /**
     * Builds a new client and Retrofit on every call so each download is tied to its own listener;
     * with no converter or call adapter added, only methods returning a Call of a raw
     * ResponseBody, like those in DownloadApi, can be used.
     */
    public DownloadApi createDownloadApi(final ProgressResponseBody.ProgressListener listener) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HostInterceptor())
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), listener))
                                .build();
                    }
                })
                .build();

        Retrofit uploadRetrofit = new Retrofit.Builder()
                .baseUrl(UPLOAD_API_BASE_URL)
                .client(client)
                .build();

        DownloadApi downloadApi = uploadRetrofit.create(DownloadApi.class);
        return downloadApi;
    }

    public static String toJsonString(Object data) {
        return sGson.toJson(data);
    }

    /**
     * 此处读取到的数据类型是com.google.gson.internal.LinkedTreeMap，不能强转为HashMap<String,String>
     */
    public static HashMap<String, String> jsonToHashMap(Object data) {
        HashMap<String, String> result;
        if (data instanceof LinkedTreeMap) {
            result = new HashMap<>();
            LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) data;
            Set<String> keySet = map.keySet();
            Iterator<String> iterator = keySet.iterator();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                // A null value maps to null. Numbers come out as Gson parsed them,
                // e.g. JSON 5 becomes "5.0" because untyped numbers are read as Double. Nested
                // objects become their map text, e.g. "{a=1.0}".
                result.put(key, map.get(key) == null ? null : map.get(key).toString());
            }
        } else {
            // Any other input is written to JSON and read back as a string map: null gives null,
            // numbers and booleans become their text, and a nested object or array value makes
            // fromJson throw.
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();
            result = sGson.fromJson(sGson.toJson(data), type);
        }
        return result;
    }
}
