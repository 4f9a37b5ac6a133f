/*
 * Downloads a URL into a local file with an asynchronous Retrofit call and reports progress,
 * success or failure to an OnDownloadListener. downloadFile asks the engine for a DownloadApi with
 * a progress listener that turns byte counts into percentages. It then enqueues the call and, on
 * response, copies the body stream into the file. Every listener callback is posted through
 * MainThreadImpl. The enqueued call is kept in a field so cancel can stop it, which requires
 * downloadFile to have run first.
 */
package com.meiqia.client.network.interactor;

import com.meiqia.client.MQApplication;
import com.meiqia.client.network.DownloadApi;
import com.meiqia.client.network.ProgressResponseBody;
import com.meiqia.client.utils.MainThreadImpl;
import com.meiqia.client.utils.StorageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadInteractor {

    /**
     * Holds only the most recent call, so after a second downloadFile, cancel stops only the newer
     * download.
     */
    private Call<ResponseBody> responseBodyCall;

    private OnDownloadListener mOnDownloadListener;

    public DownloadInteractor() {
    }

    public void downloadFile(final File downloadFile, String url, final OnDownloadListener downloadListener) {
        // Each call replaces the listener field, but every posted callback uses the listener
        // passed to this call, so callbacks from an earlier download reach only its own listener.
        mOnDownloadListener = downloadListener;

        // The progress listener is handed over when the API is created; the copy loop below never
        // calls it directly.
        DownloadApi downloadApi = MQApplication.getInstance().getMeiqiaEngine().createDownloadApi(new ProgressResponseBody.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                // Float division keeps the fraction before scaling: 512 of 2048 bytes gives 0.25 *
                // 100 = 25, where integer division would give 0 until the end.
                final int progress = (int) ((float) (bytesRead) / (float) contentLength * 100);

                // progress is final so the posted Runnable can capture it; each update posts its
                // own callback.
                MainThreadImpl.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener is allowed; every callback in this method checks for it
                        // before calling.
                        if (downloadListener != null) {
                            downloadListener.onProgress(progress);
                        }
                    }
                });
            }
        });

        // Stored before enqueue so cancel can reach the call while the request is in flight.
        responseBodyCall = downloadApi.asynchronousDownload(url);

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                InputStream is = null;
                FileOutputStream fos = null;
                BufferedInputStream bis = null;
                try {
                    // Error responses carry no body; report them as a failed download
                    if (response.body() == null) {
                        throw new IOException("empty response body");
                    }
                    is = response.body().byteStream();
                    // FileOutputStream truncates an existing file at this path, and a missing
                    // parent directory makes it throw FileNotFoundException, an IOException
                    // handled below.
                    fos = new FileOutputStream(downloadFile);
                    bis = new BufferedInputStream(is);
                    // Each read fills at most 1024 bytes and len is the count actually read, so a
                    // 2500-byte body is written as 1024, 1024 and 452 bytes.
                    byte[] buffer = new byte[1024];
                    int len;

                    while ((len = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        fos.flush();
                    }
                    // Streams are closed before success is posted so the listener receives a fully
                    // written file.
                    fos.close();
                    bis.close();
                    is.close();
                    MainThreadImpl.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadListener != null) {
                                downloadListener.onDownloadSuccess(downloadFile);
                            }
                        }
                    });
                } catch (IOException e) {
                    // Any read, write or close error, including the empty-body case above, is
                    // reported as onDownloadFailed.
                    e.printStackTrace();
                    MainThreadImpl.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadListener != null) {
                                downloadListener.onDownloadFailed();
                            }
                        }
                    });
                } finally {
                    // Runs on success and failure alike, so streams opened before an exception are
                    // still closed; streams never opened are passed as null.
                    StorageUtil.closeStream(fos);
                    StorageUtil.closeStream(bis);
                    StorageUtil.closeStream(is);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Retrofit routes transport errors and cancelled calls here, and they are reported
                // the same way as a failed copy.
                MainThreadImpl.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadListener != null) {
                            downloadListener.onDownloadFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * Precondition: downloadFile must have run, since responseBodyCall is assigned only there.
     */
    public void cancel() {
        responseBodyCall.cancel();
    }

    /**
     * onProgress gets a whole percentage, onDownloadSuccess the same File given to downloadFile,
     * and onDownloadFailed covers both transport and I/O errors.
     */
    public interface OnDownloadListener {
        public void onProgress(int progress);

        public void onDownloadSuccess(File downloadFile);

        public void onDownloadFailed();
    }

}
