/*
 * Upload-host endpoints: upload posts a caller-built RequestBody to the upload path and maps the
 * reply to UploadBean, while the two downloads GET any URL, one as a blocking Call and one as an
 * Observable.
 */
package com.meiqia.client.network;

import com.meiqia.client.model.UploadBean;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

public interface UploadApi {

    /**
     * 上传文件
     */
    @POST("upload")
    Observable<UploadBean> upload(@Body RequestBody requestBody);

    @GET
    Call<ResponseBody> synchronousDownload(@Url String fileUrl);


    @GET
    Observable<ResponseBody> asynchronousDownload(@Url String fileUrl);
}
