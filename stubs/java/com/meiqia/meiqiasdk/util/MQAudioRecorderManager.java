// Stand-in for the vendor chat SDK's voice recorder (com.meiqia.meiqiasdk.util.MQAudioRecorderManager); the SDK can't be had.
package com.meiqia.meiqiasdk.util;

import android.content.Context;

import java.io.File;

/**
 * Voice files live in the app's cache folder "voice", each named by the last path part of its
 * URL or key, so a voice renamed to its server key after sending is found again by the URL that
 * ends in that key.
 */
public class MQAudioRecorderManager {
    private static final String DIR_VOICE = "voice";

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
