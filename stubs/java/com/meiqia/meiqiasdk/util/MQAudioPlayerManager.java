// Stand-in for the vendor chat SDK's voice player (com.meiqia.meiqiasdk.util.MQAudioPlayerManager); the SDK can't be had.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one voice file at a time through android.media.MediaPlayer. Starting a sound stops the
 * one playing before; its callback then hears nothing more.
 */
public class MQAudioPlayerManager {
    private static MediaPlayer sMediaPlayer;

    private MQAudioPlayerManager() {
    }

    /**
     * Plays the file at once. A file that can't be opened reports onError.
     */
    public static void playSound(String filePath, final Callback callback) {
        release();
        sMediaPlayer = new MediaPlayer();
        sMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                callback.onCompletion();
            }
        });
        sMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                callback.onError();
                return true;
            }
        });
        try {
            sMediaPlayer.setDataSource(filePath);
            sMediaPlayer.prepare();
            sMediaPlayer.start();
        } catch (Exception e) {
            release();
            callback.onError();
        }
    }

    public static boolean isPlaying() {
        return sMediaPlayer != null && sMediaPlayer.isPlaying();
    }

    /**
     * Stops the sound playing; the player stays for the next one.
     */
    public static void stop() {
        if (sMediaPlayer != null && sMediaPlayer.isPlaying()) {
            sMediaPlayer.stop();
        }
    }

    /**
     * Frees the player; the next playSound makes a new one.
     */
    public static void release() {
        if (sMediaPlayer != null) {
            sMediaPlayer.release();
            sMediaPlayer = null;
        }
    }

    /**
     * Length of the sound file in whole seconds (rounded), or -1 when it can't be read.
     */
    public static int getDurationByFilePath(Context context, String filePath) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            return Math.round(mediaPlayer.getDuration() / 1000f);
        } catch (Exception e) {
            return -1;
        } finally {
            mediaPlayer.release();
        }
    }

    public interface Callback {
        void onError();

        void onCompletion();
    }
}
