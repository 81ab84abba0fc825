/*
 * Edits a progress photo record in two steps: attachments with a local file path are uploaded,
 * then every attachment goes into the update request. Uploaded attachments are replaced by server
 * attachment entries, and remote ones pass through as they are. Upload and conversion use the
 * static helpers of UploadProgressPhotoJob, so both jobs build attachments the same way. A failed
 * or incomplete upload ends the job with an error message before any update request is sent.
 */
package com.selroria.libboss.job;

import android.text.TextUtils;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.upload.UploadFileJob;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 编辑进度照片：上传新加的本地图片，再提交修改后的进度记录
 */
public class UpdateProgressPhotoJob extends UploadFileJob {

    public UpdateProgressPhotoJob(ProgressEntity.UpdateProgressPhotoLocalParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProgressEntity.UpdateProgressPhotoLocalParam local = (ProgressEntity.UpdateProgressPhotoLocalParam) param;
        ProgressEntity.UpdateProgressPhotoResult result = new ProgressEntity.UpdateProgressPhotoResult();
        // A LinkedHashSet drops duplicate paths, so a file picked twice is uploaded once, and it
        // keeps the order in which paths were added.
        Set<String> paths = new LinkedHashSet<>();
        for (ProgressEntity.AttachmentEditParam attachment : local.attachments) {
            if (!TextUtils.isEmpty(attachment.localFilePath)) {
                paths.add(attachment.localFilePath);
            }
        }
        // Returns an empty map when no attachment is local, so an edit that only keeps or removes
        // photos still reaches the update call.
        Map<String, FileMetaInfo> uploaded = UploadProgressPhotoJob.uploadFiles(this, paths);
        if (uploaded == null) {
            result.errMsg = "上传文件失败";
            return result;
        }
        ProgressEntity.UpdateProgressPhotoParam p = new ProgressEntity.UpdateProgressPhotoParam();
        p.deptId = local.deptId;
        p.nodeId = local.nodeId;
        p.photoDesc = local.photoDesc;
        p.photoDate = local.photoDate;
        p.ppid = local.ppid;
        p.progressId = local.progressId;
        p.location = local.location;
        p.attachments = new ArrayList<>();
        for (ProgressEntity.AttachmentEditParam attachment : local.attachments) {
            // An entry with no local path is sent unchanged. A local one is looked up by its path,
            // and uploadFiles has already ensured that every such path is a key in uploaded.
            p.attachments.add(TextUtils.isEmpty(attachment.localFilePath) ? attachment
                    : UploadProgressPhotoJob.toAttachment(uploaded.get(attachment.localFilePath), attachment.fileName));
        }
        result.fill(LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethod(Rest.class, "update", p), p));
        return result;
    }

    public interface Rest {
        @POST("rs/bvm/progress/photo/update")
        Call<ResponseBody> update(@Body ProgressEntity.UpdateProgressPhotoParam param);
    }
}
