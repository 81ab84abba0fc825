/*
 * Plain data holders for the patch flow. They cover the request bodies sent to the two pdscommon
 * endpoints and the objects their responses are read into. They also cover three results that
 * extend RestInvoker.RestResult with the fields the jobs fill in. Fields are public and set
 * directly, and nothing here validates them.
 */
package com.selroria.mylubancommon.tinker;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;

public class PatchEntity {
    public static class CheckPatchUpdateArg {
        public String username;
        public String platform;
        public Integer productId;
        public Integer subProductVersion;
        /**
         * A dotted client version; fetchPatchUpdate matches its first three segments, so it needs
         * at least three.
         */
        public String version;
    }

    public static class CheckPatchUpdateResult extends RestInvoker.RestResult {
        public String fileVersion;
    }

    public static class PatchInfo {
        public String title;
        public String description;
        public long fileSize;
        public String detailURL;
        public boolean isForcedUpdate;
        public boolean descriptionVisible;
        public String fileVersion;
    }

    public static class QueryPatchDownloadUrlsArg {
        public String username;
        public String platform;
        public Integer productId;
        public String fileVersion;
        public String productVersion;
    }

    public static class QueryPatchDownloadUrlsResult extends RestInvoker.RestResult {
        public com.selroria.mylubancommon.tinker.PatchEntity.PatchDownloadInfo downloadInfo;
        public com.selroria.mylubancommon.tinker.PatchEntity.PatchFileInfo patchFileInfo;
    }

    public static class PatchDownloadInfo {
        public Integer totalCount;
        public ArrayList<com.selroria.mylubancommon.tinker.PatchEntity.PatchFileInfo> patchFileInfoList;
    }

    public static class PatchFileInfo {
        public String filename;
        public String fileVersion;
        public long fileSize;
        public String fileMD5;
        public String relativeDirAtClient;
        /**
         * PatchDownloadJob downloads from the first URL only.
         */
        public ArrayList<String> downloadURLList;
    }

    public static class DownloadPatchResult extends RestInvoker.RestResult {
        public String installPatchVer;
        /**
         * This is set to the target path even when a download fails, so check isSucc.
         */
        public String filePath;
    }
}
