/*
 * Request and response for a download address. MlDownloadUrlArg pairs a file id with a department
 * id through its only constructor, and MlDownloadUrlRes returns the address as downloadUrl.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class MlDownloadUrlEvent {
    public static class MlDownloadUrlArg {
        public String fileId;
        public String deptId;

        public MlDownloadUrlArg(String fileId, String deptId) {
            this.fileId = fileId;
            this.deptId = deptId;
        }
    }

    public static class MlDownloadUrlRes extends RestInvoker.RestStatus {
        public String downloadUrl;
    }
}
