/*
 * A chat list row for a file message: ConversationAdapter binds it through initFileItem, and a tap
 * on the row either opens the downloaded file in another app or starts a download. The download
 * state and the percent live on the MFileMessage, not in the view, so a recycled view shows
 * whichever message was bound last. downloadFile builds the request and runs it and the disk write
 * on an io thread, sends progress to the main thread, and ends by setting the message's state and
 * refreshing the adapter. Failures and expiry go to the FileStateCallback when one is set. Until
 * initFileItem has run, taps are ignored.
 */
package com.meiqia.client.ui.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.MFileMessage;
import com.meiqia.client.network.DownloadApi;
import com.meiqia.client.network.ProgressResponseBody;
import com.meiqia.client.ui.AbsConversionActivity;
import com.meiqia.client.ui.adapter.ConversationAdapter;
import com.meiqia.client.utils.MQFileUtils;
import com.meiqia.client.utils.MainThreadImpl;
import com.meiqia.client.utils.StorageUtil;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView;
import com.trello.rxlifecycle.ActivityEvent;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 聊天中的文件消息. 未下载或下载失败时点击下载, 已下载时点击用其它应用打开; 状态和进度记在 MFileMessage
 * 上, 由 ConversationAdapter 绑定时调用对应的 *State 方法显示.
 */
public class MQChatFileItem extends MQBaseCustomCompositeView {
    private View mRootView;
    private TextView mFileNameTv;
    private TextView mFileStateTv;
    private ProgressBar mProgressBar;

    private AbsConversionActivity mActivity;
    /**
     * Row index captured at bind time; downloadFile passes it to notifyItemChanged when a download
     * starts.
     */
    private int mPosition;
    private ConversationAdapter mAdapter;
    private MFileMessage mFileMessage;
    /**
     * May stay null; both result handlers check it before reporting.
     */
    private FileStateCallback mFileStateCallback;

    public MQChatFileItem(Context context) {
        super(context);
    }

    public MQChatFileItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MQChatFileItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.mq_item_chat_file;
    }

    @Override
    protected void initView() {
        mRootView = getViewById(R.id.root);
        mFileNameTv = getViewById(R.id.file_name_tv);
        mFileStateTv = getViewById(R.id.file_state_tv);
        mProgressBar = getViewById(R.id.file_progress_bar);
    }

    @Override
    protected void setListener() {
        mRootView.setOnClickListener(this);
    }

    @Override
    protected void processLogic() {
    }

    public void initFileItem(AbsConversionActivity activity, int position, ConversationAdapter adapter, MFileMessage fileMessage) {
        mActivity = activity;
        mPosition = position;
        mAdapter = adapter;
        mFileMessage = fileMessage;
        // 下载过的文件在重新进入对话后仍显示为已下载
        if (fileMessage.getFileState() == MFileMessage.FILE_STATE_INIT) {
            // Only messages still in the init state are re-checked, so a downloading or failed
            // state set earlier in this session is kept as it is.
            MQFileUtils.updateFileState(fileMessage);
        }
        String fileName = fileMessage.getContent();
        if (TextUtils.isEmpty(fileName)) {
            // An empty message content falls back to the name of the local download file.
            fileName = MQFileUtils.getDownloadFile(fileMessage).getName();
        }
        mFileNameTv.setText(fileName);
    }

    public void setFileStateCallback(FileStateCallback fileStateCallback) {
        mFileStateCallback = fileStateCallback;
    }

    public void downloadSuccessState() {
        mProgressBar.setVisibility(GONE);
        mFileStateTv.setText("已下载，点击打开");
    }

    public void downloadingState() {
        mProgressBar.setVisibility(VISIBLE);
        // The bar starts from 0; the progress listener in downloadFile raises it with later
        // setProgress calls.
        setProgress(0);
    }

    /**
     * progress is a whole percent computed in downloadFile; for example, 25 fills a quarter of the
     * bar and shows 25% in the label.
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
        mFileStateTv.setText("下载中 " + progress + "%");
    }

    public void downloadInitState() {
        mProgressBar.setVisibility(GONE);
        mFileStateTv.setText("点击下载");
    }

    public void downloadFailedState() {
        mProgressBar.setVisibility(GONE);
        mFileStateTv.setText("下载失败，点击重试");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // No message is bound until initFileItem runs.
        if (mFileMessage == null) {
            return;
        }
        switch (mFileMessage.getFileState()) {
            case MFileMessage.FILE_STATE_SUCCESS:
                openFile(MQFileUtils.getDownloadFile(mFileMessage));
                break;
            case MFileMessage.FILE_STATE_INIT:
            case MFileMessage.FILE_STATE_FAILED:
                downloadFile();
                break;
            // The downloading state and any other state land here, so repeated taps during a
            // download never start a second request.
            default:
                break;
        }
    }

    private void openFile(File file) {
        // The extension is read from the file's URI string.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // When no MIME type is known for the extension, the intent uses the wildcard type instead
        // of a null type.
        intent.setDataAndType(Uri.fromFile(file), TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show("没有可以打开此文件的应用");
        }
    }

    /**
     * 下载到 MQFileUtils.getDownloadFile 的位置. 服务器答 404/410 时文件已过期, 其它失败按下载失败回调
     */
    private void downloadFile() {
        final MFileMessage fileMessage = mFileMessage;
        final ConversationAdapter adapter = mAdapter;
        final FileStateCallback callback = mFileStateCallback;
        final File file = MQFileUtils.getDownloadFile(fileMessage);

        // The state is set and the row is redrawn before the request starts, so the row shows
        // progress and further taps fall into the default case of onClick.
        fileMessage.setFileState(MFileMessage.FILE_STATE_DOWNLOADING);
        fileMessage.setProgress(0);
        adapter.notifyItemChanged(mPosition);

        DownloadApi downloadApi = MQApplication.getInstance().getMeiqiaEngine().createDownloadApi(new ProgressResponseBody.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                // A length of zero or less means the server sent no usable size, so no percentage
                // is computed.
                if (contentLength <= 0) {
                    return;
                }
                // Runs on the network thread, hence the post to the main thread; e.g. 512 of 2048
                // bytes gives 0.25 × 100 = 25.
                final int progress = (int) ((float) bytesRead / (float) contentLength * 100);
                MainThreadImpl.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        fileMessage.setProgress(progress);
                        // The message always stores the percent, but the view is updated only if
                        // it is still bound to this message and the download has not finished.
                        if (mFileMessage == fileMessage && fileMessage.getFileState() == MFileMessage.FILE_STATE_DOWNLOADING) {
                            setProgress(progress);
                        }
                    }
                });
            }
        });

        // Observable.just evaluates its argument at once, so the Call is created on the calling
        // thread; because of subscribeOn, execute and the file write in map run on the io
        // scheduler.
        Observable.just(downloadApi.asynchronousDownload(fileMessage.getUrl()))
                .map(new Func1<Call<ResponseBody>, Integer>() {
                    @Override
                    public Integer call(Call<ResponseBody> call) {
                        try {
                            Response<ResponseBody> response = call.execute();
                            // Only a successful body is written to disk; a failed write becomes an
                            // IOException for the error handler, while a non-2xx code is passed on
                            // as a normal value.
                            if (response.isSuccessful() && !StorageUtil.writeFile(file, response.body().byteStream())) {
                                throw new IOException("write " + file + " failed");
                            }
                            return response.code();
                        } catch (IOException e) {
                            // propagate wraps the checked IOException in a RuntimeException so it
                            // reaches the error Action1 below.
                            throw Exceptions.propagate(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(mActivity.<Integer>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer code) {
                        // Any 2xx code means the body was already written to the file inside map.
                        if (code >= 200 && code < 300) {
                            fileMessage.setFileState(MFileMessage.FILE_STATE_SUCCESS);
                            // Refreshes every row rather than only the position captured when the
                            // download started.
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        fileMessage.setFileState(MFileMessage.FILE_STATE_FAILED);
                        adapter.notifyDataSetChanged();
                        if (callback == null) {
                            return;
                        }
                        // 404 and 410 report the file as expired; any other code is a failure; for
                        // example, 500 is reported with the message HTTP 500.
                        if (code == 404 || code == 410) {
                            callback.onFileMessageExpired(fileMessage);
                        } else {
                            callback.onFileMessageDownloadFailure(fileMessage, code, "HTTP " + code);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // 写了一半的文件会被当作已下载, 删掉
                        MQFileUtils.delFile(file.getAbsolutePath());
                        // After the file is deleted, the failed state makes the next tap retry the
                        // download.
                        fileMessage.setFileState(MFileMessage.FILE_STATE_FAILED);
                        adapter.notifyDataSetChanged();
                        if (callback != null) {
                            // -1 marks an error that did not come from an HTTP status, such as an
                            // I/O error or a failed write; the message may be null.
                            callback.onFileMessageDownloadFailure(fileMessage, -1, throwable.getMessage());
                        }
                    }
                });
    }

    /**
     * Set through setFileStateCallback; its methods are called on the main thread after the
     * message's state has been set to failed.
     */
    public interface FileStateCallback {
        void onFileMessageDownloadFailure(MFileMessage fileMessage, int errorCode, String msg);

        void onFileMessageExpired(MFileMessage fileMessage);
    }
}
