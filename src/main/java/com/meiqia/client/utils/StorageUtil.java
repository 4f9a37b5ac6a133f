/*
 * Provides the external-storage image folder and stream helpers for saving files there.
 * getImageDir checks the mount state first and returns null, after showing a toast, when storage
 * is unavailable. writeFile copies a stream into a file and closes both streams through
 * closeStream.
 */
package com.meiqia.client.utils;

import android.os.Environment;

import com.meiqia.client.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtil {
    public static final String DIR_ROOT = "MeiqiaClient";
    public static final String DIR_IMAGE = DIR_ROOT + File.separator + "images";

    private StorageUtil() {
    }

    /**
     * 检查外部存储是否挂载
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the mounted state counts; read-only or removed storage returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static File getImageDir() {
        File imageDir = null;
        if (isExternalStorageWritable()) {
            // Places DIR_IMAGE under the external storage root, and mkdirs creates any missing
            // parent folders.
            imageDir = new File(Environment.getExternalStorageDirectory(), DIR_IMAGE);
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
        } else {
            // 没有SDcard
            ToastUtil.show(R.string.no_sdcard);
        }
        // Null when storage is not mounted, so callers must check before building file paths.
        return imageDir;
    }

    public static boolean writeFile(File file, InputStream is) {
        boolean writeSuccess = false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte[] data = new byte[1024];
            int length = -1;
            // Reads up to 1024 bytes at a time until read returns -1 at end of stream, and writes
            // only the bytes actually read.
            while ((length = is.read(data)) != -1) {
                os.write(data, 0, length);
            }
            os.flush();
            writeSuccess = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            writeSuccess = false;
        } catch (IOException e) {
            e.printStackTrace();
            writeSuccess = false;
        } finally {
            // Both streams are closed on every path, including the caller's input stream, so that
            // stream cannot be read again afterwards.
            closeStream(os);
            closeStream(is);
        }
        return writeSuccess;
    }

    /**
     * 关闭流
     * @param stream
     */
    public static void closeStream(Closeable stream) {
        // A null stream is ignored and close failures are only printed, so this can run in finally
        // blocks without throwing.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
