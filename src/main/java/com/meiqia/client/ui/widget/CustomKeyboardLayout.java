package com.meiqia.client.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.meiqiasdk.util.MQAudioRecorderManager;
import com.meiqia.meiqiasdk.util.MQEmotionUtil;
import com.meiqia.meiqiasdk.util.MQUtils;
import com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Panel under the chat input: the emotion grid, the photo strip (MQPhotoKeyboardLayout) and the
 * hold-to-talk voice recorder. At most one panel shows at a time. Toggling a panel switches
 * between it and the soft keyboard ("origin" keyboard); touching the input box closes the panels.
 */
public class CustomKeyboardLayout extends MQBaseCustomCompositeView {
    /**
     * Recordings shorter than this are dropped and reported as too short.
     */
    private static final int MIN_RECORD_MILLIS = 1000;

    private Activity mActivity;
    private EditText mContentEt;
    private Callback mCallback;

    private GridView mEmotionGv;
    private MQPhotoKeyboardLayout mPhotoKeyboardLayout;
    private View mVoiceKeyboard;
    private TextView mVoiceBtn;

    /**
     * Path of the recording in progress; null while not recording.
     */
    private String mRecordingPath;
    private long mRecordStartTime;

    public CustomKeyboardLayout(Context context) {
        super(context);
    }

    public CustomKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomKeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.keyboard_custom;
    }

    @Override
    protected void initView() {
        mEmotionGv = getViewById(R.id.keyboard_emotion_grid);
        mPhotoKeyboardLayout = getViewById(R.id.keyboard_photo);
        mVoiceKeyboard = getViewById(R.id.keyboard_voice);
        mVoiceBtn = getViewById(R.id.keyboard_voice_btn);
    }

    @Override
    protected void setListener() {
        mEmotionGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                insertEmotion((String) parent.getItemAtPosition(position));
            }
        });
        mVoiceBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecord();
                        break;
                    case MotionEvent.ACTION_UP:
                        finishRecord();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        cancelRecord();
                        break;
                }
                return true;
            }
        });
    }

    @Override
    protected void processLogic() {
        mEmotionGv.setAdapter(new EmotionAdapter(MQEmotionUtil.getEmotionMarks()));
    }

    /**
     * Hands the input box and the callback to the panel. The photo strip reports to the same
     * callback. Called again when the screen shows another conversation.
     */
    public void init(Activity activity, EditText contentEt, Callback callback) {
        mActivity = activity;
        mContentEt = contentEt;
        mCallback = callback;
        mPhotoKeyboardLayout.setCallback(callback);

        // The soft keyboard opens on a touch of the input box, so the panels make room for it.
        mContentEt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCustomKeyboards();
            }
        });
        mContentEt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    closeCustomKeyboards();
                }
            }
        });
    }

    /**
     * Closes the panels and the soft keyboard.
     */
    public void closeAllKeyboard() {
        closeCustomKeyboards();
        closeOriginKeyboard();
    }

    public boolean isEmotionKeyboardVisible() {
        return mEmotionGv.getVisibility() == VISIBLE;
    }

    public boolean isPhotoKeyboardVisible() {
        return mPhotoKeyboardLayout.getVisibility() == VISIBLE;
    }

    public boolean isVoiceKeyboardVisible() {
        return mVoiceKeyboard.getVisibility() == VISIBLE;
    }

    /**
     * Open emotion grid: closes it and opens the soft keyboard. Otherwise shows the grid in place
     * of the soft keyboard and any other panel.
     */
    public void toggleEmotionOriginKeyboard() {
        if (isEmotionKeyboardVisible()) {
            closeEmotionKeyboard();
            openOriginKeyboard();
        } else {
            showCustomKeyboard(mEmotionGv);
        }
    }

    public void togglePhotoOriginKeyboard() {
        if (isPhotoKeyboardVisible()) {
            closePhotoKeyboard();
            openOriginKeyboard();
        } else {
            showCustomKeyboard(mPhotoKeyboardLayout);
        }
    }

    public void toggleVoiceOriginKeyboard() {
        if (isVoiceKeyboardVisible()) {
            closeVoiceKeyboard();
            openOriginKeyboard();
        } else {
            showCustomKeyboard(mVoiceKeyboard);
        }
    }

    /**
     * Hides the voice panel; a recording still held is dropped.
     */
    public void closeVoiceKeyboard() {
        cancelRecord();
        if (isVoiceKeyboardVisible()) {
            mVoiceKeyboard.setVisibility(GONE);
        }
    }

    /**
     * The photos ticked in the strip (the strip's live list).
     */
    public ArrayList<String> getSelectedPhotos() {
        return mPhotoKeyboardLayout.getSelectedPhotos();
    }

    public void clearSelectedPhotos() {
        mPhotoKeyboardLayout.clearSelectedPhotos();
    }

    private void closeEmotionKeyboard() {
        if (isEmotionKeyboardVisible()) {
            mEmotionGv.setVisibility(GONE);
        }
    }

    /**
     * Hiding the strip clears its selection, so it is hidden only when shown.
     */
    private void closePhotoKeyboard() {
        if (isPhotoKeyboardVisible()) {
            mPhotoKeyboardLayout.setVisibility(GONE);
        }
    }

    private void closeCustomKeyboards() {
        closeEmotionKeyboard();
        closePhotoKeyboard();
        closeVoiceKeyboard();
    }

    private void showCustomKeyboard(View keyboard) {
        closeOriginKeyboard();
        if (keyboard != mEmotionGv) {
            closeEmotionKeyboard();
        }
        if (keyboard != mPhotoKeyboardLayout) {
            closePhotoKeyboard();
        }
        if (keyboard != mVoiceKeyboard) {
            closeVoiceKeyboard();
        }
        keyboard.setVisibility(VISIBLE);
        if (mCallback != null) {
            mCallback.scrollContentToBottom();
        }
    }

    private void openOriginKeyboard() {
        mContentEt.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mContentEt, 0);
    }

    private void closeOriginKeyboard() {
        if (mActivity != null) {
            MQUtils.closeKeyboard(mActivity);
        }
    }

    /**
     * Puts the mark at the cursor of the input box, drawn as its emoji at the size the screens
     * use for drafts.
     */
    private void insertEmotion(String mark) {
        if (mContentEt == null) {
            return;
        }
        int start = Math.max(mContentEt.getSelectionStart(), 0);
        mContentEt.getText().insert(start, MQEmotionUtil.getEmotionText(getContext(), mark, 20));
    }

    private void startRecord() {
        mRecordingPath = MQAudioRecorderManager.startRecording(getContext());
        if (mRecordingPath == null) {
            if (mCallback != null) {
                mCallback.onAudioRecorderNoPermission();
            }
            return;
        }
        mRecordStartTime = SystemClock.elapsedRealtime();
        mVoiceBtn.setSelected(true);
        mVoiceBtn.setText("松开 发送");
    }

    /**
     * Ends the recording: a long enough one goes to the callback with its length in seconds, a
     * shorter one is deleted and reported as too short.
     */
    private void finishRecord() {
        if (mRecordingPath == null) {
            return;
        }
        String path = mRecordingPath;
        long millis = SystemClock.elapsedRealtime() - mRecordStartTime;
        boolean recorded = stopRecord();
        if (!recorded || millis < MIN_RECORD_MILLIS) {
            new File(path).delete();
            if (mCallback != null) {
                mCallback.onAudioRecorderTooShort();
            }
        } else if (mCallback != null) {
            mCallback.onAudioRecorderFinish(Math.round(millis / 1000f), path);
        }
    }

    private void cancelRecord() {
        if (mRecordingPath == null) {
            return;
        }
        String path = mRecordingPath;
        stopRecord();
        new File(path).delete();
    }

    private boolean stopRecord() {
        mRecordingPath = null;
        mVoiceBtn.setSelected(false);
        mVoiceBtn.setText("按住 说话");
        return MQAudioRecorderManager.stopRecording();
    }

    private class EmotionAdapter extends BaseAdapter {
        private List<String> mMarks;

        EmotionAdapter(List<String> marks) {
            mMarks = marks;
        }

        @Override
        public int getCount() {
            return mMarks.size();
        }

        @Override
        public String getItem(int position) {
            return mMarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.keyboard_emotion_item, parent, false);
            }
            textView.setText(MQEmotionUtil.getEmotionText(getContext(), getItem(position), 28));
            return textView;
        }
    }

    /**
     * What the chat screens hear from the panel: the two photo strip methods
     * (chooseFromPhotoPicker, onSelectedPhotosChanged) and the four below.
     */
    public interface Callback extends MQPhotoKeyboardLayout.Callback {
        void onAudioRecorderFinish(int time, String filePath);

        void onAudioRecorderTooShort();

        void scrollContentToBottom();

        void onAudioRecorderNoPermission();
    }
}
