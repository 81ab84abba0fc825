/*
 * Edits a consumption record together with its attachments. Attachments that have a local file
 * path are uploaded first through the inherited UploadFileJob steps, which run in the order
 * initUploadFiles, setUploadFileFlag, startUpload. Attachments wrapping an existing BvDocInfo
 * reuse that document's stored metadata instead. Both kinds are then turned into
 * ConsumptionAttachmentParam entries and sent with the record fields in one POST to the LBBV
 * server.
 */
package com.selroria.bimview4phone.jobs;

import android.text.TextUtils;

import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lbcommon.network.upload.UploadFileJob;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class UpdateConsumptionJob extends UploadFileJob {

    public interface Rest {
        @ServerName("LBBV") @POST("rs/bvm/consumption/update")
        Call<ResponseBody> updateConsumption(@Body ConsumptionEntity.EditConsumptionParam param) throws Exception;
    }

    @Override protected Object doExecute(Object o) throws Throwable {
        return updateConsumption2(o);
    }

    public UpdateConsumptionJob(ConsumptionEntity.EditConsumptionLocalParam param) {
        super(param);
    }

    protected ConsumptionEntity.EditConsumptionResult updateConsumption2(Object o) throws Throwable {
        ConsumptionEntity.EditConsumptionResult result = new ConsumptionEntity.EditConsumptionResult();
        ConsumptionEntity.EditConsumptionLocalParam param = (ConsumptionEntity.EditConsumptionLocalParam) o;

        // Prepare for parameters
        Map<String, FileMetaInfo> uploadFilesInfo = null;
        Map<String, String> localFilePathNameMap = new HashMap<String, String>();
        List<AddAttachBaseAdapter.BvDocInfo> fileInfos = new ArrayList<AddAttachBaseAdapter.BvDocInfo>();
        // filePaths and fileFlags are inherited fields. They are replaced on each run so that only
        // this edit's files are queued.
        filePaths = new HashSet<String>();
        fileFlags = new HashMap<String, Integer>();
        if (param.attachmentList != null && !param.attachmentList.isEmpty()) {
            for (Attachments.AttachmentItem attachmentItem : param.attachmentList) {
                // A non-empty local path takes precedence over the data field. filePaths is a set,
                // so a path listed twice is uploaded once and the last name given for it is used.
                // Items with neither a path nor BvDocInfo data are dropped.
                if (!TextUtils.isEmpty(attachmentItem.filePath)) {
                    filePaths.add(attachmentItem.filePath);
                    fileFlags.put(attachmentItem.filePath, 1);
                    localFilePathNameMap.put(attachmentItem.filePath, attachmentItem.name);
                } else {
                    if (attachmentItem.data instanceof AddAttachBaseAdapter.BvDocInfo) {
                        AddAttachBaseAdapter.BvDocInfo docItem = (AddAttachBaseAdapter.BvDocInfo) attachmentItem.data;
                        // The document's filename is overwritten with the attachment's display
                        // name, which changes the BvDocInfo object held by the attachment.
                        docItem.filename = attachmentItem.name;
                        fileInfos.add(docItem);
                    }
                }
            }
        }

        // Process files
        if (!filePaths.isEmpty()) {
            initUploadFiles(filePaths);
            setUploadFileFlag(fileFlags);           // Flag for different filePathList
            uploadFilesInfo = startUpload(null);
            // A null upload result stops the edit. It is reported as failure only when the job was
            // not cancelled.
            if (uploadFilesInfo == null) {
                if (!isCancelled()) {
                    result.errMsg = "上传文件失败啦！";
                }
                return result;
            }
        }

        // Record fields are copied unchanged. The attachment list always starts new and stays
        // empty when there are no attachments.
        ConsumptionEntity.EditConsumptionParam editConsumptionParam = new ConsumptionEntity.EditConsumptionParam();
        editConsumptionParam.id = param.id;
        editConsumptionParam.ppId = param.ppId;
        editConsumptionParam.startDateMillis = param.startDateMillis;
        editConsumptionParam.endDateMillis = param.endDateMillis;
        editConsumptionParam.consumptionItemList = param.consumptionItemList;
        editConsumptionParam.attachmentList = new ArrayList<ConsumptionEntity.ConsumptionAttachmentParam>();

        if (uploadFilesInfo != null) {
            // Names resolve only if startUpload keys its result by the same local path given to
            // initUploadFiles. The extension is derived from that display name, not from the
            // file's contents.
            for (Map.Entry<String, FileMetaInfo> entry : uploadFilesInfo.entrySet()) {
                FileMetaInfo info = entry.getValue();
			    ConsumptionEntity.ConsumptionAttachmentParam consumptionAttachmentParam = new ConsumptionEntity.ConsumptionAttachmentParam();
                consumptionAttachmentParam.uuid = info.fileUUID;
                consumptionAttachmentParam.md5 = info.fileMD5;
                consumptionAttachmentParam.name = localFilePathNameMap.get(entry.getKey());
                consumptionAttachmentParam.extension = FileUtil.getFileExtension(consumptionAttachmentParam.name);
                consumptionAttachmentParam.size = info.fileSize;
                editConsumptionParam.attachmentList.add(consumptionAttachmentParam);
            }
        }

        // Existing documents are added after the uploaded files, so newly uploaded attachments
        // come first in the list.
        if (!fileInfos.isEmpty()) {
            for (AddAttachBaseAdapter.BvDocInfo item : fileInfos) {
                ConsumptionEntity.ConsumptionAttachmentParam consumptionAttachmentParam = new ConsumptionEntity.ConsumptionAttachmentParam();
                consumptionAttachmentParam.uuid = item.fileuuid;
                consumptionAttachmentParam.md5 = item.fileMd5;
                consumptionAttachmentParam.name = item.filename;
                consumptionAttachmentParam.extension = FileUtil.getFileExtension(consumptionAttachmentParam.name);
                consumptionAttachmentParam.size = item.filesize;
                editConsumptionParam.attachmentList.add(consumptionAttachmentParam);
            }
        }

        // This point is reached only when no upload was needed or the upload returned a result.
        // The edit outcome comes solely from this call.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethod(Rest.class, "updateConsumption",
                editConsumptionParam), editConsumptionParam);
        result.fill(restResult);
        return result;
    }
}
