/*
 * Static helpers for the push code: network and foreground checks through Android system services,
 * a running-service lookup by class name, a byte-to-hex encoder, a lazily cached device machine
 * code and a file logger. PNLog writes each line to logcat at error level. Once init has given it
 * a base directory, it also appends the line to logs/pushMsg.txt under that directory. The outer
 * log method just forwards to PNLog.
 */
package com.selroria.lbcommon.network.CommonPush;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.selroria.lubanmobile.util.DeviceUtil;
import com.selroria.lubanmobile.util.TimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CommonPNUtil {
    /**
     * Cached after the first getMachinecode call; null means it has not been computed yet.
     */
    protected static String machinecode;

    public static boolean hasNetwork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ((ni != null) && (ni.isConnected()));
    }

    public static boolean isAppForeground(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is fetched; the app counts as foreground when that task's top activity
        // belongs to this package.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        return !(runningTaskInfos.isEmpty()) && runningTaskInfos.get(0).topActivity.getPackageName().equals(ctx.getPackageName());
    }

    public static boolean isServiceRunning(String className, Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encodes the string's bytes in the platform default charset as two lowercase hex digits per
     * byte. For example, "A\n" gives bytes 0x41 and 0x0A, producing "41" and "a" padded to "0a",
     * so the result is "410a". An empty string returns null rather than "", and a null argument
     * throws at getBytes.
     */
    public static String stringToHexString(String args) {
        byte[] buf = args.getBytes();
        StringBuilder sb = new StringBuilder("");
        if (buf != null && buf.length > 0) {
            for (int i = 0; i < buf.length; i++) {
                String str = "";
                str = Integer.toHexString(buf[i] & 0xFF);
                if (str.length() < 2) {
                    sb.append(0);
                }
                sb.append(str);
            }
        } else {
            return null;
        }
        return sb.toString();
    }

    /**
     * Synchronized so that concurrent first calls compute the code only once; later calls return
     * the cached value.
     */
    public static synchronized String getMachinecode(Context ctx) {
        if (machinecode == null) {
            machinecode = DeviceUtil.getMachineCode(ctx);
        }
        return machinecode;
    }

    public static void log(String tag, String text) {
        PNLog.log(tag, text);
    }

    public static class PNLog {
        protected static String logDir;
        protected static String logFileName = "pushMsg.txt";

        protected static SimpleDateFormat LOG_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        /**
         * Until this is called with a non-empty path, log still prints to logcat, but
         * writeLog2File returns without writing.
         */
        public static void init(String baseDir) {
            logDir = baseDir;
        }

        public static synchronized void log(String tag, String text) {
            Log.e(tag, text);
            writeLog2File(logDir, logFileName
                    , LOG_SDF.format(new Date())
                            + "  "
                            + Thread.currentThread().getId()
                            + " INFO/"
                            + tag
                            + ": "
                            + text);
        }

        public static synchronized void writeLog2File(String baseDir, String fileName, String text) {
            if (TextUtils.isEmpty(baseDir) || TextUtils.isEmpty(fileName)) {
                return;
            }

            File logDir = new File(baseDir + File.separator + "logs");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            File logFile;
            FileWriter writer = null;

            try {
                logFile = new File(logDir, fileName);

                // 控制日志文件大小。当前最大空间为20M。
                if (logFile.exists()) {
                    // At 20 MiB (20,971,520 bytes) or more, the file is deleted and the FileWriter
                    // below starts a new one, so size is capped by truncation, not rotation.
                    if (logFile.length() >= (1024L * 1024 * 20)) {
                        logFile.delete();
                    }
                }

                writer = new FileWriter(logFile, true);
                // The newline is written before the entry, so each entry starts on its own line
                // and a new file begins with an empty line.
                writer.write("\n" + text);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                TimeUtil.closeQuietly(writer);
            }
        }

    }
}
