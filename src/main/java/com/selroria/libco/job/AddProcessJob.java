/*
 * Builds and posts a new approval form in three steps. It uploads the local files, maps the upload
 * metadata into pictures, documents and a speech entry, then sends the form to the approval
 * server. uploadFiles fills the inherited filePaths and fileFlags fields before starting the
 * upload and returns the metadata keyed by local path. addAttachments and toSpeech only look paths
 * up in that map. On success the new process's id and name are copied from the response body into
 * the result.
 */
package com.selroria.libco.job;

import android.text.TextUtils;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lbcommon.network.upload.UploadFileJob;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Creates an approval: the local photos and the recording are uploaded first, then the form is
 * sent with them and the chosen documents.
 */
public class AddProcessJob extends UploadFileJob {
    public AddProcessJob(Object localParam) {
        super(localParam);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.AddProcessLocalParam local = (ProcessEntity.AddProcessLocalParam) param;
        ProcessEntity.AddProcessResult result = new ProcessEntity.AddProcessResult();
        // A null map ends the job before the form is built; an empty map means nothing needed
        // uploading.
        Map<String, FileMetaInfo> uploaded = uploadFiles(local.attachmentInfos, local.speech);
        if (uploaded == null) {
            result.errMsg = "上传文件失败";
            return result;
        }
        ProcessEntity.AddProcessParam add = new ProcessEntity.AddProcessParam();
        add.approvalTypeId = local.approvalTypeId;
        add.approvalTypeName = local.approvalTypeName;
        add.deptId = local.deptId;
        add.name = local.name;
        add.priorityId = local.priorityId;
        add.content = local.content;
        add.ppid = local.ppid;
        add.remarks = local.remarks;
        add.bindType = local.bindType;
        add.projBinds = local.projBinds;
        add.drawingBind = local.drawingBind;
        add.pictures = new ArrayList<>();
        add.docs = new ArrayList<>();
        addAttachments(local.attachmentInfos, uploaded, add.pictures, add.docs);
        add.speech = toSpeech(local.speech, uploaded);

        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "addProcess", ProcessEntity.AddProcessParam.class), add);
        result.fill(restResult);
        // The body is read only when the call succeeded and returned one; otherwise processId and
        // processName stay unset.
        if (restResult.isSucc && restResult.result != null) {
            result.processId = ((ProcessEntity.AddProcessResult) restResult.result).processId;
            result.processName = ((ProcessEntity.AddProcessResult) restResult.result).processName;
        }
        return result;
    }

    /**
     * Uploads the items that have a local file and the recording; their metadata by local path,
     * or null when the upload failed. The uploaded recording is renamed to its uuid, where the
     * detail screen looks for it.
     */
    protected Map<String, FileMetaInfo> uploadFiles(List<Attachments.AttachmentItem> items, ProcessEntity.SpeechLocal speech) {
        // Fresh collections on each call, so a rerun of the job does not carry paths or flags over
        // from an earlier run.
        filePaths = new HashSet<>();
        fileFlags = new HashMap<>();
        if (items != null) {
            for (Attachments.AttachmentItem item : items) {
                if (!TextUtils.isEmpty(item.filePath)) {
                    filePaths.add(item.filePath);
                    // Every file gets flag 1. Items without a local path, such as chosen cloud
                    // documents, are skipped here and handled by addAttachments.
                    fileFlags.put(item.filePath, 1);
                }
            }
        }
        if (speech != null && !TextUtils.isEmpty(speech.localPath)) {
            filePaths.add(speech.localPath);
            fileFlags.put(speech.localPath, 1);
        }
        // With no photo and no recording, the upload is skipped and the empty map counts as
        // success.
        if (filePaths.isEmpty()) {
            return new HashMap<>();
        }
        initUploadFiles(filePaths);
        setUploadFileFlag(fileFlags);
        Map<String, FileMetaInfo> uploaded = startUpload(null);
        // Only the recording is renamed, with an .mp3 suffix, and only when its path came back
        // from the upload.
        if (uploaded != null && speech != null && uploaded.containsKey(speech.localPath)) {
            renameUUIDFiles(Collections.singletonMap(speech.localPath, uploaded.get(speech.localPath)), ".mp3");
        }
        // A partial result is returned as it is. A file missing from it just leaves its picture or
        // speech out of the form, unlike the all-or-nothing check in the photo jobs.
        return uploaded;
    }

    /**
     * Uploaded photos become pictures (the photo serves as its own thumbnail), chosen cloud
     * documents become docs; the item's name is used for both.
     */
    protected void addAttachments(List<Attachments.AttachmentItem> items, Map<String, FileMetaInfo> uploaded,
                                  List<ProcessEntity.ProcessPic> pictures, List<ProcessEntity.ProcessDoc> docs) {
        if (items == null) return;
        // Each item ends up as a picture if it has uploaded metadata, as a doc if it carries cloud
        // document info, and is dropped otherwise.
        for (Attachments.AttachmentItem item : items) {
            // Items with an empty path skip the lookup, because they were never put into the
            // upload.
            FileMetaInfo meta = TextUtils.isEmpty(item.filePath) ? null : uploaded.get(item.filePath);
            if (meta != null) {
                ProcessEntity.ProcessPic pic = new ProcessEntity.ProcessPic();
                pic.name = item.name;
                pic.extension = FileUtil.getFileExtension(item.filePath);
                // The thumbnail fields copy the main file's uuid, md5 and size, since no separate
                // thumbnail is uploaded.
                pic.uuid = pic.thumbnailUuid = meta.fileUUID;
                pic.md5 = pic.thumbnailMd5 = meta.fileMD5;
                pic.size = pic.thumbnailSize = meta.fileSize;
                pictures.add(pic);
            } else if (item.data instanceof AddAttachBaseAdapter.BvDocInfo) {
                AddAttachBaseAdapter.BvDocInfo info = (AddAttachBaseAdapter.BvDocInfo) item.data;
                ProcessEntity.ProcessDoc doc = new ProcessEntity.ProcessDoc();
                doc.docName = item.name;
                doc.docType = info.docType;
                doc.docUuid = info.fileuuid;
                doc.docMd5 = info.fileMd5;
                doc.extension = info.extension != null ? info.extension : FileUtil.getFileExtension(info.filename);
                doc.size = info.filesize;
                doc.sourceType = 1;
                docs.add(doc);
            }
        }
    }

    protected ProcessEntity.ProcessSpeech toSpeech(ProcessEntity.SpeechLocal speech, Map<String, FileMetaInfo> uploaded) {
        // Null when there is no recording or its path is absent from uploaded, and the form is
        // then sent without a speech entry.
        FileMetaInfo meta = speech == null ? null : uploaded.get(speech.localPath);
        if (meta == null) return null;
        ProcessEntity.ProcessSpeech result = new ProcessEntity.ProcessSpeech();
        result.uuid = meta.fileUUID;
        result.md5 = meta.fileMD5;
        result.size = meta.fileSize;
        // The duration comes from the local recording, not from the upload metadata.
        result.duration = speech.duration;
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @POST("approval/form/add")
        Call<ProcessEntity.AddProcessResult> addProcess(@Body ProcessEntity.AddProcessParam param) throws Exception;
    }
}
