/*
 * Retrofit endpoint that GETs any given URL and returns the raw body.
 */
package com.meiqia.client.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface DownloadApi {
    @GET
    Call<ResponseBody> asynchronousDownload(@Url String fileUrl);
}
