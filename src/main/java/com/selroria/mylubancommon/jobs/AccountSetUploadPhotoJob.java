/*
 * Uploads a new profile photo for an account and then registers the uploaded file with the server.
 * uploadPhoto hands the single temp file and its flag to the inherited upload methods and runs the
 * upload. Unless the job was cancelled, it then posts the returned file metadata, with the user
 * name, to savePortraitInfo. Success or error text goes back to the caller in an UploadPhotoRes.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.login.AccountSetEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lbcommon.network.upload.UploadFileJob;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 更改头像
 */
public class AccountSetUploadPhotoJob extends UploadFileJob {

    public AccountSetUploadPhotoJob(AccountSetEvent.UploadPhotoArg param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable{
        return uploadPhoto(arg);
    }


    /**
     * 上传头像
     */
    protected AccountSetEvent.UploadPhotoRes uploadPhoto(Object objectArg) throws Throwable {
        AccountSetEvent.UploadPhotoArg arg = (AccountSetEvent.UploadPhotoArg) objectArg;
        AccountSetEvent.UploadPhotoRes result = new AccountSetEvent.UploadPhotoRes();

        // The inherited upload calls take a set of paths and a path-to-flag map, so the one temp
        // file is wrapped in both, with the flag value 1 passed as is.
        Set<String> uploadFiles = new HashSet<>();
        HashMap<String, Integer> uploadFlags = new HashMap<>();
        uploadFiles.add(arg.tempFilePath);
        uploadFlags.put(arg.tempFilePath, 1);

        Map<String, FileMetaInfo> uploadSucc = null;
        if(!uploadFiles.isEmpty()) {
            // Files and flags are set before startUpload runs. The map it returns is keyed by
            // local path, which is why tempFilePath is the key for every lookup below.
            initUploadFiles(uploadFiles);
            setUploadFileFlag(uploadFlags);
            uploadSucc = startUpload(null);
        }
        // A cancelled job matches neither branch and returns a result with neither success nor
        // errMsg set.
        if (uploadSucc == null && !isCancelled()) {
            result.errMsg = "上传文件失败啦！";
        } else if(!isCancelled()) {
            AccountSetEvent.UserPortraitParam param = new AccountSetEvent.UserPortraitParam();
            param.username = arg.userName;
            param.fileName = uploadSucc.get(arg.tempFilePath).fileName;
            param.fileSize = (int) uploadSucc.get(arg.tempFilePath).fileSize;
            param.fileUUID = uploadSucc.get(arg.tempFilePath).fileUUID;
            param.md5 = uploadSucc.get(arg.tempFilePath).fileMD5;

            // savePortraitInfo is resolved on IRestAPI from the parameter object. On success the
            // md5, UUID and local path are echoed back to the caller.
            RestInvoker.RestResult restResult = LbRestMethodProxy.callMethod(IRestAPI.class, RestInvoker.getMethod(IRestAPI.class, "savePortraitInfo", param), param);
            if (restResult.isSucc) {
                result.success = true;
                result.fileMd5 = param.md5;
                result.fileUUID = param.fileUUID;
                result.tempFilePath = arg.tempFilePath;
            } else {
                result.errMsg = restResult.errMsg;
            }
        }

        return result;
    }

    public interface IRestAPI {
        /**
         * 上传文件信息
         */
        @ServerName("pdscommon")
        @POST("rs/userInfo/portraitInfo")
        Call<ResponseBody> savePortraitInfo(@Body AccountSetEvent.UserPortraitParam param);
    }
}
