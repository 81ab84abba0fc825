/*
 * Wraps android.util.Log with one method pair per level and, for warnings and errors, also appends
 * a timestamped line to the file set by init. Until init succeeds logFile stays null and writeFile
 * returns at once, so only logcat receives output; debug and info never reach the file. File
 * writes hold the class lock and reopen the file in append mode on each call.
 */
package com.selroria.lubanmobile.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging for all modules: log is the debug level. Once init has named a root directory,
 * warnings and errors are also appended to <root>/log/app.log.
 */
public class Logger {
    private static final String TAG = "Logger";
    /**
     * Shared by all writes; stays null until init has created or found the log folder.
     */
    private static File logFile;

    public static void init(String rootPath) {
        File dir = new File(rootPath, "log");
        // If the folder neither exists nor can be made, logFile is left as it was.
        if (dir.exists() || dir.mkdirs()) {
            logFile = new File(dir, "app.log");
        }
    }

    public static boolean isDebugEnabled() {
        // Tests the loggable level of Logger's own tag, not the tags that callers pass.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg, Throwable t) {
        Log.i(tag, String.valueOf(msg), t);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        writeFile("W", tag, msg, null);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        writeFile("E", tag, msg, null);
    }

    public static void error(String tag, Throwable t) {
        // A null exception message is logged as "null"; the stack trace still goes to logcat and
        // the file.
        error(tag, String.valueOf(t.getMessage()), t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
        writeFile("E", tag, msg, t);
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    private static synchronized void writeFile(String level, String tag, String msg, Throwable t) {
        if (logFile == null) {
            return;
        }
        // Timestamps use the device's default time zone and include milliseconds.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        Writer writer = null;
        try {
            // true opens in append mode, so earlier lines are kept.
            writer = new FileWriter(logFile, true);
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            if (t != null) {
                writer.write(Log.getStackTraceString(t) + "\n");
            }
        } catch (IOException e) {
            // A write failure goes to logcat only, so it never calls back into writeFile.
            Log.e(TAG, "write log file failed", e);
        } finally {
            TimeUtil.closeQuietly(writer);
        }
    }
}
