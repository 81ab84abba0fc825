/*
 * Reports available and total RAM from ActivityManager, reached through the context
 * AppContext.getContext returns rather than one the caller passes. Each call fills a new
 * MemoryInfo, so values reflect the moment of the call.
 */
package com.selroria.lubanmobile.util;

import android.app.ActivityManager;
import android.content.Context;

import com.selroria.lubanmobile.app.AppContext;

/**
 * The device's RAM, in bytes.
 */
public class MemoryUtil {

    public static long getAvailableRam() {
        return memoryInfo().availMem;
    }

    public static long getTotalRam() {
        return memoryInfo().totalMem;
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the object it is given in place.
        am.getMemoryInfo(info);
        return info;
    }
}
