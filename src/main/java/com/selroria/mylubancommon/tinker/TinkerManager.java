/*
 * Process-wide static state for patching. It holds the application object and starts the Tinker
 * library once, with MyLubanTinkerResultService as the result handler. It keeps the pending patch
 * version between the download flow and that service, loads native libraries, and reports upgrade
 * records. setApplicationLike must run before initTinker can do anything and before the native
 * library loaders, which dereference the stored object.
 */
package com.selroria.mylubancommon.tinker;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.commondata.MyLubanBugLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.tinker.lib.c.f;
import com.tencent.tinker.lib.f.c;
import com.tencent.tinker.loader.TinkerRuntimeException;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

public class TinkerManager {

    private static DefaultApplicationLike applicationLike;
    private static boolean initialized = false;
    /**
     * The pending patch version is shared with MyLubanTinkerResultService. That service reads it,
     * stores it in AppPrefs on success, and resets it to "".
     */
    private static String patchVersion = "";

    public static void setApplicationLike(DefaultApplicationLike applicationLike) {
        TinkerManager.applicationLike = applicationLike;

        c.a(TinkerManager.applicationLike.getApplication()).a(true);

        initTinker();
    }

    public static DefaultApplicationLike getApplicationLike() {
        return applicationLike;
    }

    /**
     * The initialized flag makes later calls do nothing. With no application object yet, the call
     * is a no-op and can be repeated after setApplicationLike.
     */
    public static void initTinker() {
        if (applicationLike != null && !initialized) {

            // 初始化Tinker，使用本应用的补丁结果服务
            com.tencent.tinker.lib.e.b.a(applicationLike,
                    new com.tencent.tinker.lib.d.a_2(applicationLike.getApplication()),
                    new com.tencent.tinker.lib.d.b(applicationLike.getApplication()),
                    new com.tencent.tinker.lib.b.a_2(applicationLike.getApplication()),
                    MyLubanTinkerResultService.class, new f());

            initialized = true;
        }
    }

    public static void setPatchVersion(String patchVersion) {
        TinkerManager.patchVersion = patchVersion;
    }

    public static String getPatchVersion() {
        return patchVersion;
    }

    /**
     * Loads the library from the installed patch when Tinker is loaded, otherwise from the system.
     */
    public static void loadLibrary(Context context, String relativePath, String libName) {
        // Throws TinkerRuntimeException for a null or empty libName or a null context. When both
        // calls in the next condition return true nothing more happens; otherwise
        // System.loadLibrary loads the library by name.
        if ((libName == null) || libName.isEmpty() || (context == null)) {
            throw new TinkerRuntimeException("libName or context is null!");
        }
        if (com.tencent.tinker.lib.e.a_2.a(context).l() && com.tencent.tinker.lib.a.a_2.a(context, relativePath, libName)) {
            // loaded from patch
        } else {
            // just load library
            System.loadLibrary(libName);
        }
    }


    public static void loadAbiLibrary(String libName) {
        String abi = Build.CPU_ABI;
        // Only armeabi-v7a, arm64-v8a or a null ABI pass, giving a path such as "lib/arm64-v8a".
        // For other ABIs, such as "x86", the ABI is only logged and no library is loaded.
        if ((abi == null) || abi.equals("armeabi-v7a") || abi.equals("arm64-v8a")) {
            loadLibrary(applicationLike.getApplication(), "lib/" + abi, libName);
        } else {
            Logger.log("Tinker","不支持的cpu架构！ CPU_ABI ：" + abi);
        }
    }

    public static void loadAbiLibraryAlt(String libName) {
        String abi = Build.CPU_ABI;
        // Uses the same ABI checks and path as loadAbiLibrary.
        if ((abi == null) || abi.equals("armeabi-v7a") || abi.equals("arm64-v8a")) {
            loadLibrary(applicationLike.getApplication(), "lib/" + abi, libName);
        } else {
            Logger.log("Tinker","不支持的cpu架构！ CPU_ABI ：" + abi);
        }
    }

    public static void reportUpgradeRecord(MyLubanBugLog.PatchUpgradeRecord upgradeRecord) {
        if(upgradeRecord != null) {
            // The record is serialized to JSON with Gson and carried as the message of a
            // PatchUpgradeException posted through CrashReport. A null record is ignored.
            CrashReport.postCatchedException(new MyLubanBugLog.PatchUpgradeException(new Gson().toJson(upgradeRecord)));
        }
    }

}
