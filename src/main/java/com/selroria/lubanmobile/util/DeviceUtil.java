/*
 * Reads device and connection facts from system services and the file system: the active network
 * type, an ID from secure settings, free storage, the processor count and the app's version name.
 * Every call queries again and nothing is cached. isWifiConnected goes through getNetworkType, so
 * a network that exists but is not connected counts as none.
 */
package com.selroria.lubanmobile.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

/**
 * Device and network facts.
 */
public class DeviceUtil {

    /**
     * The ConnectivityManager type of the active network, or -1 when there is none.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // -1 matches no ConnectivityManager type constant, so isWifiConnected gives false when
        // offline or still connecting.
        return (info != null && info.isConnected()) ? info.getType() : -1;
    }

    public static boolean isWifiConnected(Context context) {
        return getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The device's ANDROID_ID.
     */
    public static String getMachineCode(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Free bytes on the external storage, or on the data partition when none is mounted.
     */
    public static long getFreeDiskSpace() {
        // The partition measured depends only on whether external storage reports MEDIA_MOUNTED.
        String path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory().getPath()
                : Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(path);
        // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
        // 4096000.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string rather than null when the package cannot be found, so callers can
            // use the result directly.
            return "";
        }
    }
}
