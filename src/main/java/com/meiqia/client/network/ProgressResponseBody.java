/*
 * Wraps a response body so that reading its bytes reports progress to a listener. source() lazily
 * builds one buffered source over a forwarding source. Each read adds its byte count to a running
 * total and calls update with that total, the wrapped body's length and whether the end was
 * reached. Content type and length are delegated unchanged.
 */
package com.meiqia.client.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 下载进度：读取响应体时回调已读字节数
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody mResponseBody;
    private final ProgressListener mProgressListener;
    private BufferedSource mBufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        mResponseBody = responseBody;
        mProgressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return mResponseBody.contentType();
    }

    @Override
    public long contentLength() {
        return mResponseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once and cached, so repeated calls share one source and one running total instead
        // of restarting the count.
        if (mBufferedSource == null) {
            mBufferedSource = Okio.buffer(source(mResponseBody.source()));
        }
        return mBufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // A read returning -1 marks the end and adds nothing; reads of 8192, 1808 and -1
                // report totals 8192, 10000 and 10000, with done true only on the last.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                // Called on whichever thread reads the body; contentLength is -1 when the length
                // is unknown.
                mProgressListener.update(totalBytesRead, mResponseBody.contentLength(), bytesRead == -1);
                return bytesRead;
            }
        };
    }

    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }
}
