/*
 * Finds a patch file for the running client and makes it available on disk. downloadPatch first
 * calls CheckPatchUpdateJob.fetchPatchUpdate to pick a version. It then calls
 * QueryPatchDownloadUrlsJob.fetchPatchDownloadUrls to get that version's file entry. Finally it
 * either reuses a file already in the project directory or downloads one there with
 * FileDownloader. The caller reads isSucc, filePath and installPatchVer from the returned
 * DownloadPatchResult, and each start is reported through TinkerManager.reportUpgradeRecord.
 */
package com.selroria.mylubancommon.tinker;

import android.text.TextUtils;

import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.commondata.MyLubanBugLog;
import com.selroria.mylubancommon.path.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PatchDownloadJob extends ParamJob {

    public PatchDownloadJob(PatchEntity.CheckPatchUpdateArg arg) {
        super(arg);
    }

    /**
     * The argument must be a CheckPatchUpdateArg. result.fill runs after each REST step, so after
     * a successful check the URL query's outcome replaces the check's. An empty or missing
     * fileVersion, meaning no list or no match, skips the rest and returns the check's outcome.
     */
    protected PatchEntity.DownloadPatchResult downloadPatch(Object arg0) throws Throwable {
        PatchEntity.CheckPatchUpdateArg arg = (PatchEntity.CheckPatchUpdateArg) arg0;
        PatchEntity.DownloadPatchResult result = new PatchEntity.DownloadPatchResult();
        PatchEntity.CheckPatchUpdateResult checkPatchUpdateResult = CheckPatchUpdateJob.fetchPatchUpdate(arg);
        result.fill(checkPatchUpdateResult);
        if (checkPatchUpdateResult.isSucc && !TextUtils.isEmpty(checkPatchUpdateResult.fileVersion)) {
            PatchEntity.QueryPatchDownloadUrlsArg queryPatchDownloadUrlsArg = new PatchEntity.QueryPatchDownloadUrlsArg();
            queryPatchDownloadUrlsArg.username = arg.username;
            queryPatchDownloadUrlsArg.platform = arg.platform;
            queryPatchDownloadUrlsArg.productId = arg.productId;
            queryPatchDownloadUrlsArg.fileVersion = checkPatchUpdateResult.fileVersion;
            queryPatchDownloadUrlsArg.productVersion = checkPatchUpdateResult.fileVersion;
            PatchEntity.QueryPatchDownloadUrlsResult queryPatchDownloadUrlsResult = QueryPatchDownloadUrlsJob.fetchPatchDownloadUrls(queryPatchDownloadUrlsArg);
            result.fill(queryPatchDownloadUrlsResult);
            // A null patchFileInfo means the query found no entry with this version and at least
            // one URL. The server's filename is joined to the project path and must resolve inside
            // it; a name such as "../x.apk" fails the check and lands in the not-found branch. An
            // IOException from the check leaves the method.
            if (queryPatchDownloadUrlsResult.patchFileInfo != null
                    && isInsideProjectPath(StorageHelper.getProjectPath() + File.separator + queryPatchDownloadUrlsResult.patchFileInfo.filename)) {
                FileInfo tempFileInfo = new FileInfo();
                tempFileInfo.finalFileName = StorageHelper.getProjectPath() + File.separator + queryPatchDownloadUrlsResult.patchFileInfo.filename;
                File tempFile = new File(tempFileInfo.finalFileName);
                // A file already at the target path counts as ready: nothing is downloaded or
                // compared, isSucc is set true, and the path and version are returned.
                if (tempFile.exists()) {
                    Logger.log("Tinker","补丁文件已存在，开始安装补丁");
                    TinkerManager.reportUpgradeRecord(new MyLubanBugLog.PatchUpgradeRecord(arg.version + "." + arg.subProductVersion, checkPatchUpdateResult.fileVersion,
                            "start", true, "补丁文件已存在，开始安装补丁"));
                    result.isSucc = true;
                    result.filePath = tempFileInfo.finalFileName;
                    result.installPatchVer = queryPatchDownloadUrlsResult.patchFileInfo.fileVersion;
                } else {
                    FileMetaInfo tempV2FileMetaInfo = new FileMetaInfo();
                    tempV2FileMetaInfo.downloadUrls = new ArrayList<>();
                    // get(0) cannot fail here, because fetchPatchDownloadUrls only selects entries
                    // whose downloadURLList is non-empty; only that first URL is tried.
                    tempV2FileMetaInfo.downloadUrls.add(queryPatchDownloadUrlsResult.patchFileInfo.downloadURLList.get(0));
                    tempV2FileMetaInfo.fileMD5 = queryPatchDownloadUrlsResult.patchFileInfo.fileMD5;
                    tempV2FileMetaInfo.fileName = StorageHelper.getProjectPath() + java.io.File.separator + queryPatchDownloadUrlsResult.patchFileInfo.filename;
                    tempV2FileMetaInfo.fileSize = queryPatchDownloadUrlsResult.patchFileInfo.fileSize;
                    tempFileInfo.fileMetaInfo = tempV2FileMetaInfo;
                    FileDownloader downloader = new FileDownloader("", tempFileInfo);
                    downloader.setExceptionHandler(new LbExceptionHandler());
                    try {
                        Logger.log("Tinker","补丁文件不存在，开始下载");
                        // filePath is set even when download returns false, but installPatchVer is
                        // set only on success, so callers must check isSucc. If download throws,
                        // isSucc becomes false and neither field is set.
                        result.isSucc = downloader.download();
                        result.filePath = tempFileInfo.finalFileName;
                        if(result.isSucc) {
                            result.installPatchVer = queryPatchDownloadUrlsResult.patchFileInfo.fileVersion;
                            Logger.log("Tinker","补丁文件下载成功，开始安装补丁");
                            TinkerManager.reportUpgradeRecord(new MyLubanBugLog.PatchUpgradeRecord(arg.version + "." + arg.subProductVersion, queryPatchDownloadUrlsResult.patchFileInfo.fileVersion,
                                    "start", true, "补丁文件下载成功，开始安装补丁"));
                        }
                        else {
                            Logger.log("Tinker","补丁文件下载失败");
                            TinkerManager.reportUpgradeRecord(new MyLubanBugLog.PatchUpgradeRecord(arg.version + "." + arg.subProductVersion, queryPatchDownloadUrlsResult.patchFileInfo.fileVersion,
                                    "start", false, "补丁文件下载失败"));
                        }
                    } catch (Throwable e) {
                        result.isSucc = false;
                        e.printStackTrace();
                    }
                }
            } else {
                Logger.log("Tinker","没有找到对应版本的补丁文件");
            }
        }
        return result;
    }

    /**
     * Compares canonical forms, so ".." steps and symbolic links are resolved before the prefix
     * test. getCanonicalPath drops a trailing separator, so one is added back. Without it, a
     * sibling such as "/data/proj2/a" would pass for the base "/data/proj".
     */
    private static boolean isInsideProjectPath(String filePath) throws IOException {
        String base = new File(StorageHelper.getProjectPath() + File.separator).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        String target = new File(filePath).getCanonicalPath();
        return target.startsWith(base);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return downloadPatch(param);
    }
}
