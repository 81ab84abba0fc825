/*
 * Resolves one storage root per process and lays out directories beneath it. resolveRootPath
 * caches the root in a static field and prefers the app's external files directory, falling back
 * to internal storage. initStorage must run first: it exits the app if no root is found, starts
 * the logger and creates userdata. initProjectDir then builds the project folder and its three
 * subfolders under userdata, and the path getters return null until the matching init has run.
 */
package com.selroria.mylubancommon.path;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.tinker.TinkerManager;

import java.io.File;

public class StorageHelper {

    private static String rootPath;
    private static String userDataPath;
    private static String projectPath;

    /**
     * Returns the given path whenever no exception occurs, even if mkdirs returns false, and null
     * only when an exception is caught. A null path makes new File throw, so ensureDir(null)
     * returns null.
     */
    protected static String ensureDir(String path) {
        try {
            File dir = new File(path);

            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }

        } catch (Exception e) {
            Logger.error("StorageHelper", Logger.getStackTraceString(e));
            path = null;
        }

        return path;
    }

    public static void initStorage() {
        // This local rootPath shadows the static field; resolveRootPath is what stores the value
        // in the static field.
        String rootPath = resolveRootPath(TinkerManager.getApplicationLike().getApplication());

        if (rootPath == null) {
            Toast.makeText(TinkerManager.getApplicationLike().getApplication(), "init rootPath fail !", Toast.LENGTH_SHORT).show();
            AppContext.getInstance().exitApp();
            return;
        }

        // Logger is initialised before the user data directory is created, so a failure there can
        // already be logged.
        Logger.init(rootPath);
        initUserDataDir(rootPath);
    }

    public static String resolveRootPath(Context context) {
        String path = null;

        // Once a non-empty root has been cached, it is returned without checking storage again, so
        // the first successful resolution wins for the process.
        if (rootPath != null && !rootPath.isEmpty()) {
            path = rootPath;
        } else {
            try {

                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    // getExternalFilesDir can return null when storage is unavailable; the exists
                    // call would then throw, the catch below swallows it, and path stays null.
                    File directory = context.getExternalFilesDir(null);

                    if (directory.exists() && directory.isDirectory()) {
                        path = directory.getAbsolutePath();
                    } else {

                        // If mkdirs fails, path stays null and the internal-storage fallback below
                        // takes over.
                        if (directory.mkdirs()) {
                            path = directory.getAbsolutePath();
                        }
                    }

                } else {
                    Logger.info("zt", "SDCARD NOT MOUNTED !");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // fall back to internal storage
            if (path == null) {
                // Example: with external storage unmounted, path stays null, so the app's internal
                // files directory is used and cached.
                path = context.getFilesDir().getAbsolutePath();
            }

            rootPath = path;
        }

        return path;
    }

    public static void initUserDataDir(String path) {
        // ensureDir turns the root into root/userdata; if an exception occurs there, userDataPath
        // becomes null.
        userDataPath = ensureDir(path + File.separator + "userdata");
    }

    public static String getRootPath() {
        return rootPath;
    }

    public static String getUserDataPath() {
        return userDataPath;
    }

    /**
     * @return 原来的项目路径
     */
    public static String initProjectDir(String projectId) {
        String oldProjectPath = StorageHelper.projectPath;
        // Needs initUserDataDir to have run first. Otherwise getUserDataPath is null and string
        // concatenation produces a relative path beginning with "null".
        projectPath = ensureDir(getUserDataPath() + File.separator + projectId);
        // The three getters read the projectPath just assigned, so they must run after it. If
        // projectPath is null they return null, and ensureDir(null) just returns null.
        ensureDir(StorageHelper.getImageCachePath());
        ensureDir(StorageHelper.getProjectFilePath());
        ensureDir(StorageHelper.getProjectDocsPath());
        // The previous project path is returned, which is null on the first call.
        return oldProjectPath;
    }

    public static String getProjectPath() {
        return projectPath;
    }

    public static String getUserPicPath() {
        String userPicPath = getProjectPath() + File.separator + "userpic.jpg";

        // Returns null when the picture file is missing, so callers get either an existing file
        // path or null.
        if (!FileUtil.fileExists(userPicPath)) {
            userPicPath = null;
        }

        return userPicPath;
    }

    public static String getImageCachePath() {

        // Guard shared by all three subfolder getters, so each returns null until initProjectDir
        // has set projectPath.
        if (projectPath == null) {
            return null;
        }

        return projectPath + File.separator + "imagecache";
    }

    public static String getProjectFilePath() {

        if (projectPath == null) {
            return null;
        }

        return projectPath + File.separator + "projectfile";
    }

    public static String getProjectDocsPath() {

        if (projectPath == null) {
            return null;
        }

        return projectPath + File.separator + "projectDocs";
    }
}
