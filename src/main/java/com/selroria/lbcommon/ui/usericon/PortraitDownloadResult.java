package com.selroria.lbcommon.ui.usericon;

import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;

/**
 * A user's head icon: its file with the addresses to download it from; data is null on failure.
 */
public class PortraitDownloadResult extends RestInvoker.RestStatus {
    public FileMetaInfo data;

    public static class UsernameParam {
        public String username;

        public UsernameParam(String username) {
            this.username = username;
        }
    }
}
