/*
 * Wraps android.util.Log with one addition: error calls also append a timestamped line, with the
 * stack trace when one is given, to a per-day file. writeErrorLine opens, appends to and closes
 * that file on every call.
 */
package com.cydeza.meicloud.util;

import android.util.Log;

import com.cydeza.meicloud.constant.StoragePaths;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to android.util.Log. Error lines are also appended to today's file under
 * vendorDir/logcat/, which ClientHttp uploads.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null msg into the text null.
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
        writeErrorLine(tag + ": " + msg + (tr == null ? "" : "\n" + Log.getStackTraceString(tr)));
    }

    /**
     * Synchronized so that concurrent error calls cannot interleave their lines in the file.
     */
    private static synchronized void writeErrorLine(String line) {
        Date now = new Date();
        // The date in the name changes at midnight, so each day writes its own file named in the
        // form yyyy-MM-dd.log.
        File file = new File(StoragePaths.vendorDir + "logcat/"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
        FileWriter writer = null;
        try {
            file.getParentFile().mkdirs();
            writer = new FileWriter(file, true);
            writer.write(new SimpleDateFormat("HH:mm:ss", Locale.US).format(now) + " " + line + "\n");
        } catch (Exception e) {
            // Logs through Log.w rather than Logger.error, which would call this method again.
            Log.w("Logger", "error log not written", e);
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }
}
