/*
 * Works out where project documents live on disk, decides a document's download status, and opens
 * a file in another app. Status comes from three sources checked in turn: the download table,
 * files found under the document's directory, and the in-memory download manager. Static tables
 * filled once by the static initializer map extensions to icon drawables and MIME types. openFile
 * tries a typed ACTION_VIEW intent from buildOpenFileIntent, keeps it only if canHandleIntent
 * finds a receiver, and otherwise sends an untyped one; on Android N and later both use a
 * FileProvider authority picked from AppPackageUtils' product type, so setProductType should run
 * first.
 */
package com.selroria.mylubancommon.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.path.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProjDocUtils {

    /**
     * Lowercase extension to format-icon drawable; read only through findFormatIconRes.
     */
    private static Map<String, Integer> formatIconMap;
    /**
     * Holds the same extensions as formatIconMap except "ppy", each pointing at a file_ drawable
     * instead of a file_format_ one.
     */
    private static Map<String, Integer> fileIconMap;
    /**
     * Extension to MIME type; buildOpenFileIntent looks keys up exactly as given, without
     * lowercasing.
     */
    private static Map<String, String> mimeTypeMap;
    /**
     * Extensions of image formats, all lowercase.
     */
    private static List<String> imageExtensions;

    static {
        // Runs once when the class loads, before any static method, so the tables are filled
        // before they are read; each init writes its own field, so their order does not matter.
        initFormatIcons();
        initMimeTypes();
        initImageExtensions();
        initFileIcons();
    }

    /**
     * 根据文档id获取文档所在文件夹名字
     */
    public static String getDocDirectory(String projectDocId) {
        // One directory per document id under the project docs path, e.g. id "abc" gives
        // "<docs>/abc".
        return StorageHelper.getProjectDocsPath() + File.separator + projectDocId;
    }

    /**
     * 获取文档文件的完整路径
     */
    public static String getDocFilePath(String projDocId, String fileName) {
        // The file name is appended as passed; getDocStatus passes both "name.ext" and bare "name"
        // here.
        return getDocDirectory(projDocId) + File.separator + fileName;
    }

    /**
     * 获取工程文档的状态
     */
    public static DownloadRecord.PROJ_DOC_STATUS getDocStatus(String docId) {
        DownloadRecord.PROJ_DOC_STATUS status;
        ProjDocDownload projDocDownload = null;
        try {
            // Loaded by primary key docId; a failing load is only logged, and the document is then
            // handled as if no row existed.
            projDocDownload = DaoManager.getInstance().getProjDocDownloadDao().load(docId);
        } catch (Exception e) {
            Logger.log("ProjDocUtils", Logger.getStackTraceString(e));
        }
        // Without a row, only a download the manager marks FILE_DOWNLOAD_FAILD keeps that status;
        // no manager item, or any other state, gives FILE_ENABLE_DOWNLOAD.
        if (projDocDownload == null) {
            DownloadRecord.ProjDocDownloadItem downloadItem =
                    ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
            if (downloadItem != null
                    && downloadItem.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD) {
                status = downloadItem.fileStatus;
            } else {
                status = DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD;
            }
        } else {
            String fileName;
            // The directory is keyed by the row's fileUuid, not by the docId used to load the row.
            String projDocId = projDocDownload.getFileUuid();
            // The stored file is looked up first as fileName + "." + fileExt, then as the bare
            // fileName. Either one existing means FILE_EXIST.
            fileName = getDocFilePath(projDocId, projDocDownload.getFileName() + "." + projDocDownload.getFileExt());
            if (FileUtil.fileExists(fileName)) {
                status = DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST;
            } else {
                fileName = getDocFilePath(projDocId, projDocDownload.getFileName());
                if (FileUtil.fileExists(fileName)) {
                    status = DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST;
                } else {
                    // Neither file is on disk, so the manager's state for this file UUID decides;
                    // UNKNOW, meaning the manager has nothing to report, becomes
                    // FILE_ENABLE_DOWNLOAD.
                    status = ProjDocDownloadMgr.Instance().getFileDownloadStatusByFileUUID(projDocId);
                    if (status == DownloadRecord.PROJ_DOC_STATUS.UNKNOW) {
                        status = DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD;
                    }
                }
            }
        }

        return status;
    }

    /**
     * 获取工程文档的状态
     */
    public static DownloadRecord.PROJ_DOC_STATUS getDocStatusChecked(int action, String docId, String itemValue) {
        // With action 0 this is exactly getDocStatus; any other action can turn FILE_EXIST into
        // FILE_ENABLE_DOWNLOAD.
        DownloadRecord.PROJ_DOC_STATUS status = getDocStatus(docId);
        //文件已存在时，若记录中的文档id与itemValue不同，则可重新下载
        if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST && action != 0) {
            try {
                // The row is reloaded because getDocStatus does not return it; any exception in
                // the reload or comparison is logged and FILE_EXIST is kept.
                ProjDocDownload projDocDownload = DaoManager.getInstance().getProjDocDownloadDao().load(docId);
                if (!projDocDownload.getFileUuid().equals(itemValue)) {
                    status = DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD;
                }
            } catch (Exception e) {
                Logger.log("ProjDocUtils", Logger.getStackTraceString(e));
            }
        }
        return status;
    }

    public static int findFormatIconRes(String docPath) {
        if (docPath != null) {
            // The whole argument is lowercased and used as the key, so it must be a bare
            // extension: "PDF" finds the pdf icon, while a path such as "a/b.pdf" finds nothing
            // and gives -1.
            docPath = docPath.toLowerCase();
            if (formatIconMap.containsKey(docPath)) {
                return formatIconMap.get(docPath);
            }
        }
        // -1 marks both a null argument and an unknown extension.
        return -1;
    }

    public static int getFormatIconRes(String docPath) {
        int iconRes = findFormatIconRes(docPath);
        // Callers that need a drawable in every case use this; -1 becomes the generic "other"
        // format icon.
        return iconRes == -1 ? R.drawable.file_format_other : iconRes;
    }

    /**
     * Protected members
     */

    protected static void initFormatIcons() {
        // Each call replaces the map with a new one, so calling an init again resets its table
        // rather than adding to it.
        formatIconMap = new HashMap<>();
        formatIconMap.put("3gp", R.drawable.file_format_3gp);
        formatIconMap.put("asf", R.drawable.file_format_asf);
        formatIconMap.put("avi", R.drawable.file_format_avi);
        formatIconMap.put("dat", R.drawable.file_format_dat);
        formatIconMap.put("f4v", R.drawable.file_format_f4v);
        formatIconMap.put("flv", R.drawable.file_format_flv);
        formatIconMap.put("mkv", R.drawable.file_format_mkv);
        formatIconMap.put("mov", R.drawable.file_format_mov);
        formatIconMap.put("mp4", R.drawable.file_format_mp4);
        formatIconMap.put("rmvb", R.drawable.file_format_rmvb);
        formatIconMap.put("swf", R.drawable.file_format_swf);
        formatIconMap.put("wmv", R.drawable.file_format_wmv);
        formatIconMap.put("mpeg", R.drawable.file_format_mpeg);
        formatIconMap.put("vob", R.drawable.file_format_vob);
        formatIconMap.put("navi", R.drawable.file_format_navi);
        formatIconMap.put("mpg", R.drawable.file_format_mpg);
        formatIconMap.put("webm", R.drawable.file_format_webm);
        formatIconMap.put("ppt", R.drawable.file_format_ppt);
        formatIconMap.put("bmp", R.drawable.file_format_bmp);
        formatIconMap.put("dib", R.drawable.file_format_dib);
        formatIconMap.put("gif", R.drawable.file_format_gif);
        formatIconMap.put("jfif", R.drawable.file_format_jfif);
        formatIconMap.put("jpe", R.drawable.file_format_jpe);
        formatIconMap.put("jpeg", R.drawable.file_format_jpeg);
        formatIconMap.put("jpg", R.drawable.file_format_jpg);
        formatIconMap.put("png", R.drawable.file_format_png);
        formatIconMap.put("tif", R.drawable.file_format_tif);
        formatIconMap.put("tiff", R.drawable.file_format_tiff);
        formatIconMap.put("dwg", R.drawable.file_format_dwg);
        formatIconMap.put("dwl", R.drawable.file_format_dwl);
        formatIconMap.put("dws", R.drawable.file_format_dws);
        formatIconMap.put("dwt", R.drawable.file_format_dwt);
        formatIconMap.put("dxf", R.drawable.file_format_dxf);
        formatIconMap.put("doc", R.drawable.file_format_doc);
        formatIconMap.put("docm", R.drawable.file_format_docm);
        formatIconMap.put("docx", R.drawable.file_format_docx);
        formatIconMap.put("dot", R.drawable.file_format_dot);
        formatIconMap.put("pdf", R.drawable.file_format_pdf);
        formatIconMap.put("pot", R.drawable.file_format_pot);
        formatIconMap.put("pps", R.drawable.file_format_pps);
        formatIconMap.put("pptx", R.drawable.file_format_pptx);
        formatIconMap.put("ppy", R.drawable.file_format_ppy);
        formatIconMap.put("rtf", R.drawable.file_format_rtf);
        formatIconMap.put("txt", R.drawable.file_format_txt);
        formatIconMap.put("xls", R.drawable.file_format_xls);
        formatIconMap.put("xlsx", R.drawable.file_format_xlsx);
        formatIconMap.put("7z", R.drawable.file_format_7z);
        formatIconMap.put("gzip", R.drawable.file_format_gzip);
        formatIconMap.put("rar", R.drawable.file_format_rar);
        formatIconMap.put("zip", R.drawable.file_format_zip);
        formatIconMap.put("xz", R.drawable.file_format_xz);
        formatIconMap.put("wim", R.drawable.file_format_wim);
        formatIconMap.put("trp", R.drawable.file_format_trp);
        formatIconMap.put("tar", R.drawable.file_format_tar);
        formatIconMap.put("lzh", R.drawable.file_format_lzh);
        formatIconMap.put("bzip2", R.drawable.file_format_bzip2);
    }

    /**
     * Called last by the static initializer; fills fileIconMap the same way initFormatIcons fills
     * formatIconMap.
     */
    protected static void initFileIcons() {
        fileIconMap = new HashMap<>();
        fileIconMap.put("3gp", R.drawable.file_3gp);
        fileIconMap.put("asf", R.drawable.file_asf);
        fileIconMap.put("avi", R.drawable.file_avi);
        fileIconMap.put("dat", R.drawable.file_dat);
        fileIconMap.put("f4v", R.drawable.file_f4v);
        fileIconMap.put("flv", R.drawable.file_flv);
        fileIconMap.put("mkv", R.drawable.file_mkv);
        fileIconMap.put("mov", R.drawable.file_mov);
        fileIconMap.put("mp4", R.drawable.file_mp4);
        fileIconMap.put("rmvb", R.drawable.file_rmvb);
        fileIconMap.put("swf", R.drawable.file_swf);
        fileIconMap.put("wmv", R.drawable.file_wmv);
        fileIconMap.put("mpeg", R.drawable.file_mpeg);
        fileIconMap.put("vob", R.drawable.file_vob);
        fileIconMap.put("navi", R.drawable.file_navi);
        fileIconMap.put("mpg", R.drawable.file_mpg);
        fileIconMap.put("webm", R.drawable.file_webm);
        fileIconMap.put("bmp", R.drawable.file_bmp);
        fileIconMap.put("dib", R.drawable.file_dib);
        fileIconMap.put("gif", R.drawable.file_gif);
        fileIconMap.put("jfif", R.drawable.file_jfif);
        fileIconMap.put("jpe", R.drawable.file_jpe);
        fileIconMap.put("jpeg", R.drawable.file_jpeg);
        fileIconMap.put("jpg", R.drawable.file_jpg);
        fileIconMap.put("png", R.drawable.file_png);
        fileIconMap.put("tif", R.drawable.file_tif);
        fileIconMap.put("tiff", R.drawable.file_tiff);
        fileIconMap.put("dwg", R.drawable.file_dwg);
        fileIconMap.put("dwl", R.drawable.file_dwl);
        fileIconMap.put("dws", R.drawable.file_dws);
        fileIconMap.put("dwt", R.drawable.file_dwt);
        fileIconMap.put("dxf", R.drawable.file_dxf);
        fileIconMap.put("doc", R.drawable.file_doc);
        fileIconMap.put("docm", R.drawable.file_docm);
        fileIconMap.put("docx", R.drawable.file_docx);
        fileIconMap.put("dot", R.drawable.file_dot);
        fileIconMap.put("pdf", R.drawable.file_pdf);
        fileIconMap.put("pot", R.drawable.file_pot);
        fileIconMap.put("pps", R.drawable.file_pps);
        fileIconMap.put("ppt", R.drawable.file_ppt);
        fileIconMap.put("pptx", R.drawable.file_pptx);
        fileIconMap.put("rtf", R.drawable.file_rtf);
        fileIconMap.put("txt", R.drawable.file_txt);
        fileIconMap.put("xls", R.drawable.file_xls);
        fileIconMap.put("xlsx", R.drawable.file_xlsx);
        fileIconMap.put("7z", R.drawable.file_7z);
        fileIconMap.put("gzip", R.drawable.file_gzip);
        fileIconMap.put("rar", R.drawable.file_rar);
        fileIconMap.put("zip", R.drawable.file_zip);
        fileIconMap.put("xz", R.drawable.file_xz);
        fileIconMap.put("wim", R.drawable.file_wim);
        fileIconMap.put("trp", R.drawable.file_trp);
        fileIconMap.put("tar", R.drawable.file_tar);
        fileIconMap.put("lzh", R.drawable.file_lzh);
        fileIconMap.put("bzip2", R.drawable.file_bzip2);
    }

    protected static void initMimeTypes() {
        mimeTypeMap = new HashMap<>();

        // ==========================================
        // Audio/video
        // ==========================================
        mimeTypeMap.put("3gp",  "video/3gpp");
        mimeTypeMap.put("avi",  "video/x-msvideo");
        mimeTypeMap.put("mp4",  "video/mp4");

        mimeTypeMap.put("asf",  "video/x-ms-asf");
        mimeTypeMap.put("m4u",  "video/vnd.mpegurl");
        mimeTypeMap.put("m4v",  "video/x-m4v");
        mimeTypeMap.put("mov",  "video/quicktime");

        mimeTypeMap.put("mpe",  "video/mpeg");
        mimeTypeMap.put("mpeg", "video/mpeg");
        mimeTypeMap.put("mpg",  "video/mpeg");
        mimeTypeMap.put("mpg4",  "video/mp4");

        mimeTypeMap.put("rmvb", "audio/x-pn-realaudio");
        mimeTypeMap.put("wav",  "audio/x-wav");
        mimeTypeMap.put("wma",  "audio/x-ms-wma");
        mimeTypeMap.put("wmv",  "video/x-ms-wmv");
        mimeTypeMap.put("m3u",  "audio/x-mpegurl");
        mimeTypeMap.put("m4a",  "audio/mp4a-latm");
        mimeTypeMap.put("m4b",  "audio/mp4a-latm");
        mimeTypeMap.put("m4p",  "audio/mp4a-latm");
        mimeTypeMap.put("mp3",  "audio/x-mpeg");

        // ==========================================
        // Image
        // ==========================================
        mimeTypeMap.put("bmp",  "image/bmp");
        mimeTypeMap.put("jpeg", "image/jpeg");
        mimeTypeMap.put("jpg",  "image/jpg");
        mimeTypeMap.put("png",  "image/png");
        mimeTypeMap.put("gif",  "image/gif");

        // ==========================================
        // Documents
        // ==========================================
        mimeTypeMap.put("doc",  "application/msword");
        mimeTypeMap.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimeTypeMap.put("xls",          "application/vnd.ms-excel");
        mimeTypeMap.put("xlsx",         "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mimeTypeMap.put("ppt",          "application/vnd.ms-powerpoint");
        mimeTypeMap.put("pptx",         "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        mimeTypeMap.put("wps",          "application/vnd.ms-works");

        mimeTypeMap.put("txt", "text/plain");
        // Mapping "xml" and "log" to text/plain lets plain text viewers receive them.
        mimeTypeMap.put("xml",  "text/plain");
        mimeTypeMap.put("log",  "text/plain");
        mimeTypeMap.put("htm",  "text/html");
        mimeTypeMap.put("html",  "text/html");
        mimeTypeMap.put("pdf",  "application/pdf");
        mimeTypeMap.put("rtf",  "application/rtf");

        // ==========================================
        // Zipped
        // ==========================================
        mimeTypeMap.put("zip",  "application/x-zip-compressed");
        mimeTypeMap.put("tar",  "application/x-tar");
        mimeTypeMap.put("gtar",  "application/x-gtar");
        mimeTypeMap.put("gz",   "application/x-gzip");
        mimeTypeMap.put("jar",   "application/java-archive");

        // ==========================================
        // Extra
        // ==========================================
        mimeTypeMap.put("tgz",  "application/x-compressed");

        mimeTypeMap.put("apk",  "application/vnd.android.package-archive");
    }

    protected static void initImageExtensions() {
        // Order follows insertion; a list is used, so lookups scan it.
        imageExtensions = new ArrayList<>();

        imageExtensions.add("bmp");
        imageExtensions.add("dib");
        imageExtensions.add("gif");
        imageExtensions.add("jfif");
        imageExtensions.add("jpe");
        imageExtensions.add("jpeg");
        imageExtensions.add("jpg");
        imageExtensions.add("png");
        imageExtensions.add("tif");
        imageExtensions.add("tiff");
    }

    /* 按字符串长度从短到长排序 */
    public static void sortByLength(List<String> list) {
        // A null list or one with fewer than two elements is left untouched.
        if (null == list || list.size() <= 1)
            return;

        // The raw Comparator casts each element to String, so a non-String element throws
        // ClassCastException and a null one NullPointerException; Collections.sort is stable, so
        // equal-length strings keep their order, e.g. ["ccc","bb","a","dd"] becomes
        // ["a","bb","dd","ccc"].
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareLength((String) o1, (String) o2);
            }

            public int compareLength(String lhs, String rhs) {
                if (lhs.length() > rhs.length())
                    return 1;
                else if (lhs.length() == rhs.length())
                    return 0;
                return -1;
            }});
    }

    /**
     * Categories 1 to 4 have names; any other value returns null.
     */
    public static String getCategoryName(int category) {
        String name = null;
        switch (category) {
            case 1:
                name = "工程相关";
                break;
            case 2:
                name = "图上构件相关";
                break;
            case 3:
                name = "构件类别相关";
                break;
            case 4:
                name = "构件属性相关";
                break;
        }
        return name;
    }

    /**
     * 使用系统中的应用打开文件
     */
    public static boolean openFile(String filePath, Context context) {
        // Returns false only when the path is null or the file is missing; once an intent is
        // started, typed or fallback, it returns true.
        boolean isOpened = false;
        if (filePath != null && FileUtil.fileExists(filePath)) {
            String fileExt = null;
            String fileName = FileUtil.getFileName(filePath);
            if (fileName != null)
                fileExt = FileUtil.getFileExtension(fileName);
            Intent intent = buildOpenFileIntent(filePath, fileExt, context);
            // The typed intent is started only if at least one activity resolves it; otherwise the
            // untyped fallback runs.
            if (intent != null && canHandleIntent(context, intent)) {
                context.startActivity(intent);
                isOpened = true;
            } else {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                File file = new File(filePath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(context,
                            AppPackageUtils.getProductType() == ProductType.CLOUD
                                    ? "com.selroria.bimview4phone.FileProvider"
                                    : "com.selroria.bimview4phone.entp.FileProvider", file);
                    myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    myIntent.setDataAndType(apkUri, "*/*");
                } else {
                    myIntent.setDataAndType(Uri.fromFile(file), "*/*");
                }
                context.startActivity(myIntent);
                isOpened = true;
            }
        }
        return isOpened;
    }

    /**
     * Returns null when the extension is null, empty, or not a key of mimeTypeMap; "pdf", for
     * instance, yields an ACTION_VIEW intent typed application/pdf.
     */
    protected static Intent buildOpenFileIntent(String filePath, String fileExt, Context context) {
        Intent intent = null;
        if (fileExt != null) {
            boolean canOpenFile = !fileExt.isEmpty() && mimeTypeMap.containsKey(fileExt);
            if (canOpenFile) {
                File file = new File(filePath);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_TASK is added above because the context passed in need not be an Activity.
                String mimeType = mimeTypeMap.get(fileExt);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(context,
                            AppPackageUtils.getProductType() == ProductType.CLOUD
                                    ? "com.selroria.bimview4phone.FileProvider"
                                    : "com.selroria.bimview4phone.entp.FileProvider", file);
                    // Without the read grant, the receiving app could not open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(apkUri, mimeType);
                } else {
                    intent.setDataAndType(Uri.fromFile(file), mimeType);
                }
            }
        }
        return intent;
    }

    protected static boolean canHandleIntent(Context context, Intent intent) {
        // True when at least one activity matches the intent's action, category, data and type.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES).size() > 0;
    }

    /**
     * 从数据库中取文件下载状态
     */
    public static DownloadRecord.PROJ_DOC_STATUS getDocStatusFromDb(String docId) {
        // Queries by the docId column, not the primary key as getDocStatus does; unique() expects
        // at most one matching row.
        ProjDocDownload projDocDownload = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder()
                .where(ProjDocDownloadDao.Properties.docId.eq(docId)).unique();
        // Only a stored fileStatus of 1 gives FILE_EXIST; no file on disk is checked, and a
        // missing row or any other value gives FILE_ENABLE_DOWNLOAD.
        return (projDocDownload == null || projDocDownload.getFileStatus() != 1)
                ? DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD
                : DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST;
    }

    /**
     * 是否存在对应的可用文件
     */
    public static boolean isDocAvailable(String projDocId) {
        // Null or empty ids return false without touching the database.
        if (TextUtils.isEmpty(projDocId)) {
            return false;
        }

        List<ProjDocDownload> docDownloadList = DaoManager.getInstance()
                .getProjDocDownloadDao()
                .queryBuilder()
                .where(ProjDocDownloadDao.Properties.fileUuid.eq(projDocId))
                .list();
        if (docDownloadList == null || docDownloadList.isEmpty()) {
            return false;
        }
        // Several rows can share one fileUuid; the first one whose "<docs>/<id>/<name>.<ext>"
        // exists returns true, and unlike getDocStatus the bare name without extension is not
        // tried.
        for (ProjDocDownload projDocDownload : docDownloadList) {
            String docDir = StorageHelper.getProjectDocsPath() + "/" + projDocId;
            String docPath = docDir + "/" + projDocDownload.getFileName() + "." + projDocDownload.getFileExt();
            if (FileUtil.fileExists(docPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 照相功能的默认存储目录
     * @return 目录字符串
     */
    public static String getCameraDirectory() {
        String externalPath;
        // Brand matching is case-insensitive; the one brand listed gets the DCIM root, and every
        // other device gets DCIM/Camera.
        switch (Build.BRAND.toLowerCase()) {
            case "meizu": {
                externalPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM;
                break;
            }
            default: {
                externalPath = Environment.getExternalStorageDirectory()
                        + File.separator + Environment.DIRECTORY_DCIM
                        + File.separator + "Camera";
                break;
            }
        }
        return externalPath;
    }
}
