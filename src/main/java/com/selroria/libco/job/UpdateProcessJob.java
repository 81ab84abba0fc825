/*
 * Edits an existing approval in two phases. First, new files and any new recording are uploaded
 * through the inherited uploadFiles. Then an UpdateProcessParam is built from the local form and
 * sent by PUT to approval/form/update. A failed upload ends the job before any update is sent.
 */
package com.selroria.libco.job;

import android.util.Pair;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;

/**
 * Edits an approval. The pictures sent are the earlier ones still shown (param.pictures, matched
 * by uuid, with their names) and the newly uploaded photos; a new recording replaces the old one.
 */
public class UpdateProcessJob extends AddProcessJob {
    public UpdateProcessJob(ProcessEntity.UpdateProcessLocalParam localParam) {
        super(localParam);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.UpdateProcessLocalParam local = (ProcessEntity.UpdateProcessLocalParam) param;
        ProcessEntity.UpdateProcessResult result = new ProcessEntity.UpdateProcessResult();
        Map<String, FileMetaInfo> uploaded = uploadFiles(local.attachmentInfos, local.speechLocal);
        // A null map is the upload failure signal; the result returns with only an upload error
        // message set and nothing is sent.
        if (uploaded == null) {
            result.errMsg = "上传文件失败";
            return result;
        }
        ProcessEntity.UpdateProcessParam update = new ProcessEntity.UpdateProcessParam();
        update.id = local.id;
        update.formTaskId = local.formTaskId;
        update.content = local.content;
        update.ppid = local.ppid;
        update.remarks = local.remarks;
        update.priorityId = local.priorityId;
        update.bindType = local.bindType;
        update.projBinds = local.projBinds;
        update.pictures = new ArrayList<>();
        update.docs = new ArrayList<>();
        // If either list is null, no earlier picture is kept. Only items of type 1 that carry a
        // Pair are considered, and each pic whose uuid equals the Pair's first value is added, so
        // an earlier picture removed from the attachments is dropped. pic.uuid must be non-null,
        // or equals throws.
        if (local.attachmentInfos != null && local.pictures != null) {
            for (Attachments.AttachmentItem item : local.attachmentInfos) {
                if (item.type != 1 || !(item.data instanceof Pair)) continue;
                for (ProcessEntity.ProcessPic pic : local.pictures) {
                    if (pic.uuid.equals(((Pair) item.data).first)) {
                        update.pictures.add(pic);
                    }
                }
            }
        }
        // Kept pictures come first in update.pictures; the inherited addAttachments then appends
        // entries built from the uploaded map.
        addAttachments(local.attachmentInfos, uploaded, update.pictures, update.docs);
        // Without a new local recording, the existing speech is sent back unchanged.
        update.speech = local.speechLocal != null ? toSpeech(local.speechLocal, uploaded) : local.speech;

        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "updateProcess", ProcessEntity.UpdateProcessParam.class), update);
        result.fill(restResult);
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @PUT("approval/form/update")
        Call<Object> updateProcess(@Body ProcessEntity.UpdateProcessParam param) throws Exception;
    }
}
