/*
 * Plain data holders for the account-settings operations: checking for an app update, logging out,
 * clearing the cache, uploading a portrait and refreshing the UI. Most operations pair an argument
 * class with a result class, and each result class starts with success set to false until a job
 * sets it.
 */
package com.selroria.lbcommon.business.login;

import com.selroria.lbcommon.business.update.CheckAppUpdateParam;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;

/**
 * AccountSet类事件集合
 *
 */
public class AccountSetEvent {
    /**
     * 检查新版本返回结果
     *
     */
    public static class CheckAppUpdateResV2 {
        public boolean success = false;
        public String errMsg = "";
        /**
         * -1 means no HTTP status was obtained; LoginJob.formatFriendlyPrompt shows the generic
         * error message for -1 and the server-address message for any other code.
         */
        public int httpStatusCode = -1;
        /**
         * LoginJob reads this only when success is true, and it still checks it for null before
         * reading the forced flag.
         */
        public CheckAppUpdateParam.CheckAppUpdateRes data = null;
    }

    /**
     * 登出结果
     *
     */
    public static class LogoutRes extends RestInvoker.RestStatus {
        /**
         * AccountSetLogoutJob fills the inherited REST status from the call result and tests its
         * isSucc, not this field.
         */
        public boolean success = false;
        public String errMsg;
    }

    /**
     * 登出参数
     *
     */
    public static class LogoutArg {

    }

    /**
     * 清理缓存结果
     *
     */
    public static class ClearCacheRes {
        public boolean success = false;
        public String errMsg;
    }

    /**
     * 清理缓存参数
     *
     */
    public static class ClearCacheArg {

    }

    /**
     * 修改头像结果
     *
     */
    public static class UploadPhotoRes {
        public boolean success = false;
        public String errMsg;
        public String fileUUID;
        public String fileMd5;
        public String tempFilePath;
    }

    /**
     *
     * 上传头像参数
     *
     */
    public static class UserPortraitParam {
        public String username;
        public String fileName;
        public Integer fileSize;
        public String fileUUID;
        public String md5;
    }

    /**
     * 修改头像参数
     *
     */
    public static class UploadPhotoArg {
        public String userName;
        public String tempFilePath;
    }

    /**
     * 更新UI结果
     *
     */
    public static class UpdateUIResult {
        public boolean success = false;
        public String errMsg;
        public FileMetaInfo portraiDownloadInfo;
        public CheckAppUpdateParam.CheckAppUpdateRes updateRes;
    }

    /**
     * 更新UI参数
     *
     */
    public static class UpdateUIArg {
        public CheckAppUpdateParam.CheckAppUpdatArg checkAppUpdatArg;
    }
}
