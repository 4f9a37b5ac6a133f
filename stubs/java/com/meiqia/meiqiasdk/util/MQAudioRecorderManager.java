// Stand-in for the vendor chat SDK's voice recorder (com.meiqia.meiqiasdk.util.MQAudioRecorderManager); the SDK can't be had.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

/**
 * Voice files live in the app's cache folder "voice", each named by the last path part of its
 * URL or key, so a voice renamed to its server key after sending is found again by the URL that
 * ends in that key.
 */
public class MQAudioRecorderManager {
    private static final String DIR_VOICE = "voice";
    private static MediaRecorder sMediaRecorder;

    private MQAudioRecorderManager() {
    }

    /**
     * The file the voice at this URL is kept in on this device; it may not exist yet.
     */
    public static File getCachedVoiceFileByUrl(Context context, String url) {
        return new File(getVoiceDir(context), lastPathPart(url));
    }

    /**
     * Moves the voice file to the name newName in the voice folder. Returns the new path, or the
     * old one when the file could not be moved.
     */
    public static String renameVoiceFilename(Context context, String localPath, String newName) {
        File newFile = new File(getVoiceDir(context), lastPathPart(newName));
        if (new File(localPath).renameTo(newFile)) {
            return newFile.getAbsolutePath();
        }
        return localPath;
    }

    /**
     * Starts recording the microphone as AMR into a new file of the voice folder. Returns that
     * file's path, or null when the recorder could not start (e.g. no microphone permission).
     */
    public static String startRecording(Context context) {
        stopRecording();
        File file = new File(getVoiceDir(context), System.currentTimeMillis() + ".amr");
        sMediaRecorder = new MediaRecorder();
        try {
            sMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            sMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            sMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            sMediaRecorder.setOutputFile(file.getAbsolutePath());
            sMediaRecorder.prepare();
            sMediaRecorder.start();
            return file.getAbsolutePath();
        } catch (Exception e) {
            sMediaRecorder.release();
            sMediaRecorder = null;
            file.delete();
            return null;
        }
    }

    /**
     * Stops the recording and frees the recorder. Returns false when nothing usable was recorded
     * (the recorder fails to stop when no sound was captured yet).
     */
    public static boolean stopRecording() {
        if (sMediaRecorder == null) {
            return false;
        }
        boolean recorded = true;
        try {
            sMediaRecorder.stop();
        } catch (RuntimeException e) {
            recorded = false;
        }
        sMediaRecorder.release();
        sMediaRecorder = null;
        return recorded;
    }

    private static File getVoiceDir(Context context) {
        File dir = new File(context.getCacheDir(), DIR_VOICE);
        dir.mkdirs();
        return dir;
    }

    private static String lastPathPart(String urlOrName) {
        String name = urlOrName;
        int query = name.indexOf('?');
        if (query != -1) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
