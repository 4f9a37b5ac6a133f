/*
 * Logs at debug or error level to Logcat and, once init has set a file, also appends a timestamped
 * line to that file. Before init, messages go to Logcat only. init and write are both synchronized
 * on the class, so switching the file and appending lines do not interleave.
 */
package com.meiqia.client.service.llog;

import android.util.Log;

import com.meiqia.client.MQApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 长连接服务的日志: 写 Logcat, init 之后也追加到应用目录下的 log/<name>.log
 */
public class LLog {
    private static File sLogFile;

    public static synchronized void init(String name) {
        File dir = new File(MQApplication.getInstance().getFilesDir(), "log");
        // The mkdirs result is ignored; if the directory cannot be made, each later write fails
        // and is reported to Logcat only.
        dir.mkdirs();
        // Calling init again sends later lines to the new file and leaves the old file as it is.
        sLogFile = new File(dir, name + ".log");
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null msg into the text "null" for Logcat; the file line gets the
        // same text through string concatenation.
        Log.d(tag, String.valueOf(msg));
        write("D", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (sLogFile == null) {
            return;
        }
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            // The file is opened in append mode and closed after each line, so nothing stays open
            // between calls and each line is written out before write returns.
            writer = new FileWriter(sLogFile, true);
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("LLog", "write log failed: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
