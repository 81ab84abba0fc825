/*
 * Request and response for an upload address. MlUploadUrlArg describes the file by projectId,
 * epId, MD5 and size, and MlUploadUrlRes returns an UploadUrlResult.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class MlUploadUrlEvent {
    public static class MlUploadUrlArg {
        public String projectId;
        public Integer epId;
        public String fileMd5;
        public Integer fileSize;

    }

    public static class MlUploadUrlRes extends RestInvoker.RestStatus {
        public UploadUrlResult uploadUrlResult;
    }

    /**
     * Not static, so an UploadUrlResult needs an enclosing MlUploadUrlEvent instance to be
     * created.
     */
    public class UploadUrlResult {
        public boolean isQuick; // 是否秒传
        public String uploadUrl;
    }

}
