package com.meiqia.client.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

/**
 * Plays the app's short sounds (res/raw) through one SoundPool shared by the service and the chat
 * screens. Callers decide whether a sound is wanted (the service checks its sound settings before
 * calling playSound). A sound is loaded the first time it is asked for and plays once loaded.
 * release() frees the pool; the next playSound builds a new one, so a holder of this singleton
 * keeps working after another holder released it.
 */
public class MQSoundPoolManager {
    private static MQSoundPoolManager sInstance;

    private final Context mContext;
    private SoundPool mSoundPool;
    /**
     * raw resource id -> SoundPool sample id
     */
    private final SparseIntArray mSampleIds = new SparseIntArray();
    /**
     * SoundPool sample ids whose loading has finished
     */
    private final SparseBooleanArray mLoadedSamples = new SparseBooleanArray();

    private MQSoundPoolManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized MQSoundPoolManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MQSoundPoolManager(context);
        }
        return sInstance;
    }

    public synchronized void playSound(int rawResId) {
        if (mSoundPool == null) {
            mSoundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    onSampleLoaded(soundPool, sampleId, status);
                }
            });
        }
        int sampleId = mSampleIds.get(rawResId, 0);
        if (sampleId == 0) {
            // The first request of a sound plays when its loading completes.
            mSampleIds.put(rawResId, mSoundPool.load(mContext, rawResId, 1));
        } else if (mLoadedSamples.get(sampleId)) {
            mSoundPool.play(sampleId, 1, 1, 0, 0, 1);
        }
    }

    private synchronized void onSampleLoaded(SoundPool soundPool, int sampleId, int status) {
        if (soundPool != mSoundPool || status != 0) {
            return;
        }
        mLoadedSamples.put(sampleId, true);
        soundPool.play(sampleId, 1, 1, 0, 0, 1);
    }

    public synchronized void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        mSampleIds.clear();
        mLoadedSamples.clear();
    }
}
