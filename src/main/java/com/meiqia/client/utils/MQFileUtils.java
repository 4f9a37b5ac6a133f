/*
 * File helpers. One reads a whole file as UTF-8 text; the others place, delete and check the local
 * copy of a file message. getDownloadFile derives the local path from the message url, and
 * updateFileState sets the message's state from whether that path exists.
 */
package com.meiqia.client.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.meiqia.client.MQApplication;
import com.meiqia.client.model.MFileMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具
 */
public class MQFileUtils {

    /**
     * 读出文件的全部文本(UTF-8), 读不了时为 null
     */
    public static String getFileString(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, and only the first length bytes of each chunk are
            // valid.
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            return os.toString("UTF-8");
        } catch (IOException e) {
            // A missing or unreadable file gives null, and the finally block still closes the
            // stream.
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void delFile(String path) {
        // The result of delete is ignored, so a missing file fails silently.
        new File(path).delete();
    }

    /**
     * 文件消息下载到本地的位置: 应用的下载目录下, 以其 url 的最后一段为文件名
     */
    public static File getDownloadFile(MFileMessage fileMessage) {
        Context context = MQApplication.getInstance();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Falls back to internal storage when external storage is unavailable.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        String fileName = TextUtils.isEmpty(fileMessage.getUrl()) ? null : Uri.parse(fileMessage.getUrl()).getLastPathSegment();
        if (fileName != null) {
            // Only the final name is kept, and backslashes count as separators. A segment like
            // a\b.txt becomes b.txt, so the result is always a single name directly under dir.
            fileName = new File(fileName.replace('\\', '/')).getName();
            // The names . and .. would point at dir itself or at its parent, so they fall back to
            // "file", as an empty name does.
            if (".".equals(fileName) || "..".equals(fileName)) {
                fileName = null;
            }
        }
        // Messages whose urls end in the same name share one local path.
        return new File(dir, TextUtils.isEmpty(fileName) ? "file" : fileName);
    }

    /**
     * 本地已有下载好的文件时为已下载, 否则为未下载
     */
    public static void updateFileState(MFileMessage fileMessage) {
        // Only existence is checked, not size or content.
        if (getDownloadFile(fileMessage).exists()) {
            fileMessage.setFileState(MFileMessage.FILE_STATE_SUCCESS);
        } else {
            fileMessage.setFileState(MFileMessage.FILE_STATE_INIT);
        }
    }
}
