/*
 * Creates a progress photo record by uploading every attached image and then posting the record
 * with the resulting attachment entries. Its two static helpers are shared with
 * UpdateProgressPhotoJob. uploadFiles runs the given job's upload for a set of paths, and
 * toAttachment turns one uploaded file's metadata into a request attachment. No request is posted
 * unless every path came back from the upload.
 */
package com.selroria.libboss.job;

import android.text.TextUtils;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.upload.UploadFileJob;
import com.selroria.libboss.events.GetProgressPhotoInfoEvent;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 上传进度照片：先上传本地图片，再提交进度记录
 */
public class UploadProgressPhotoJob extends UploadFileJob {

    public UploadProgressPhotoJob(ProgressEntity.UploadProgressPhotoLocalParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProgressEntity.UploadProgressPhotoLocalParam local = (ProgressEntity.UploadProgressPhotoLocalParam) param;
        ProgressEntity.UploadProgressPhotoResult result = new ProgressEntity.UploadProgressPhotoResult();
        Set<String> paths = new LinkedHashSet<>();
        for (Attachments.AttachmentItem item : local.attachments) {
            paths.add(item.filePath);
        }
        Map<String, FileMetaInfo> uploaded = uploadFiles(this, paths);
        if (uploaded == null) {
            result.errMsg = "上传文件失败";
            return result;
        }
        ProgressEntity.UploadProgressPhotoParam p = new ProgressEntity.UploadProgressPhotoParam();
        p.deptId = local.deptId;
        p.nodeId = local.nodeId;
        p.photoDesc = local.photoDesc;
        p.photoDate = local.photoDate;
        p.ppid = local.ppid;
        p.location = local.location;
        p.attachments = new ArrayList<>();
        for (Attachments.AttachmentItem item : local.attachments) {
            // Each filePath is a key of uploaded here, because uploadFiles returns null otherwise,
            // so toAttachment always gets the metadata of an uploaded file.
            p.attachments.add(toAttachment(uploaded.get(item.filePath), item.name));
        }
        result.fill(LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethod(Rest.class, "upload", p), p));
        return result;
    }

    /**
     * Uploads the files; null when the job was cancelled or a file did not get through.
     */
    static Map<String, FileMetaInfo> uploadFiles(UploadFileJob job, Set<String> paths) {
        // An empty set skips the upload entirely and yields an empty, non-null map, which both
        // callers treat as success.
        if (paths.isEmpty()) {
            return new HashMap<>();
        }
        job.initUploadFiles(paths);
        Map<String, FileMetaInfo> uploaded = job.startUpload(null);
        // A partial result counts as failure, just like a null from startUpload. For example,
        // three paths with only two keys returned gives null.
        return uploaded == null || !uploaded.keySet().containsAll(paths) ? null : uploaded;
    }

    static GetProgressPhotoInfoEvent.AttachmentParam toAttachment(FileMetaInfo meta, String name) {
        GetProgressPhotoInfoEvent.AttachmentParam attachment = new GetProgressPhotoInfoEvent.AttachmentParam();
        attachment.attachmentId = meta.fileUUID;
        // The name given by the caller wins; an empty or null name falls back to the uploaded
        // file's own name.
        attachment.fileName = TextUtils.isEmpty(name) ? meta.fileName : name;
        attachment.fileSize = meta.fileSize;
        attachment.md5 = meta.fileMD5;
        return attachment;
    }

    public interface Rest {
        @POST("rs/bvm/progress/photo/upload")
        Call<ResponseBody> upload(@Body ProgressEntity.UploadProgressPhotoParam param);
    }
}
