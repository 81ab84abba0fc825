/*
 * Creates a consumption record with attachments. Attachments that have a local file path are first
 * uploaded through the inherited UploadFileJob steps. Attachments backed by a BvDocInfo are
 * referenced by their stored uuid and md5 and are not uploaded. Both kinds are merged into one
 * attachment list on an AddConsumptionParam copied from the local parameter, which is then posted
 * to the create endpoint, and the returned body text becomes the record id. A failed or cancelled
 * upload ends the job before the post.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class AddConsumptionJob extends UploadFileJob {

    /**
     * submitConsumption casts the argument to AddConsumptionLocalParam, so an argument of any
     * other type fails with ClassCastException.
     */
    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return submitConsumption(arg);
    }

    public AddConsumptionJob(ConsumptionEntity.AddConsumptionLocalParam localParam) {
        super(localParam);
    }

    /**
     * Returning a raw ResponseBody lets submitConsumption read the reply as plain text instead of
     * a mapped object.
     */
    public interface AddConsumption {
        @ServerName("LBBV")
        @POST("rs/bvm/consumption/create")
        Call<ResponseBody> createConsumption(@Body ConsumptionEntity.AddConsumptionParam arg) throws Exception;
    }

    protected ConsumptionEntity.AddConsumptionResult submitConsumption(Object arg0) throws Throwable {
        ConsumptionEntity.AddConsumptionResult result = new ConsumptionEntity.AddConsumptionResult();

        ConsumptionEntity.AddConsumptionLocalParam localParam = (ConsumptionEntity.AddConsumptionLocalParam) arg0;

        Map<String, FileMetaInfo> resultMap = null;
        // Maps each local file path to the attachment's display name, because the upload result
        // map is keyed by path.
        Map<String, String> fileNameMap = new HashMap<>();

        //处理3d云平台和本地文件
        List<AddAttachBaseAdapter.BvDocInfo> bvDocList = new ArrayList<>();
        // filePaths and fileFlags are inherited fields, and they are recreated on every call so
        // entries from an earlier run are not carried over.
        filePaths = new HashSet<>();
        fileFlags = new HashMap<>();

        if (localParam.attachmentList != null && !localParam.attachmentList.isEmpty()) {
            for (Iterator<Attachments.AttachmentItem> it = localParam.attachmentList.iterator(); it.hasNext(); ) {
                Attachments.AttachmentItem fileItem = it.next();
                // Items with a file path are local files to upload and are flagged 1. Items
                // without a path are kept only when their data is a BvDocInfo, and any other item
                // is dropped.
                if (!TextUtils.isEmpty(fileItem.filePath)) {
                    filePaths.add(fileItem.filePath);
                    fileFlags.put(fileItem.filePath, 1);
                    fileNameMap.put(fileItem.filePath, fileItem.name);
                } else {
                    if (fileItem.data instanceof AddAttachBaseAdapter.BvDocInfo) {
                        AddAttachBaseAdapter.BvDocInfo bvDocInfo = (AddAttachBaseAdapter.BvDocInfo) fileItem.data;
                        // Writes the item name onto the BvDocInfo object itself, which changes the
                        // caller's attachment data. The second attachment loop reads the name back
                        // from that object.
                        bvDocInfo.filename = fileItem.name;
                        bvDocList.add(bvDocInfo);
                    }
                }
            }
        }

        // Files are registered before their flags and before startUpload runs. The keys of the
        // returned map are later looked up in fileNameMap as local paths.
        if (!filePaths.isEmpty()) {
            initUploadFiles(filePaths);
            setUploadFileFlag(fileFlags);

            // A null map after cancellation also returns here, so no record is created without
            // the uploaded files.
            resultMap = startUpload(null);
            if (resultMap == null) {
                // On cancellation errMsg stays unset, so only a real upload failure fills it.
                if (!isCancelled()) {
                    //上传文件失败
                    result.errMsg = "上传文件失败啦！";
                }
                return result;
            }
        }

        ConsumptionEntity.AddConsumptionParam consumptionParam = new ConsumptionEntity.AddConsumptionParam();

        consumptionParam.ppId = localParam.ppId;
        consumptionParam.consumptionType = localParam.consumptionType;
        consumptionParam.startDateMillis = localParam.startDateMillis;
        consumptionParam.endDateMillis = localParam.endDateMillis;
        consumptionParam.consumptionItemList = localParam.consumptionItemList;

        // The list is created even when it stays empty, so an entry with no attachments posts an
        // empty list rather than null.
        consumptionParam.attechmentList = new ArrayList<>();

        // resultMap is null here only when no local files were given, because a null map after an
        // upload attempt has already returned. In that case only stored docs, if any, are
        // attached.
        if (resultMap != null) {
            for (Map.Entry<String, FileMetaInfo> entry : resultMap.entrySet()) {
                FileMetaInfo fileMetaInfo = entry.getValue();

                ConsumptionEntity.ConsumptionAttachmentParam attachmentParam = new ConsumptionEntity.ConsumptionAttachmentParam();

                attachmentParam.uuid = fileMetaInfo.fileUUID;
                attachmentParam.md5 = fileMetaInfo.fileMD5;
                attachmentParam.name = fileNameMap.get(entry.getKey());
                // The extension is taken from the display name, not from the path that was
                // uploaded.
                attachmentParam.extension = FileUtil.getFileExtension(attachmentParam.name);
                attachmentParam.size = fileMetaInfo.fileSize;

                consumptionParam.attechmentList.add(attachmentParam);
            }
        }

        if (!bvDocList.isEmpty()) {
            for (AddAttachBaseAdapter.BvDocInfo bvDocInfo : bvDocList) {
                ConsumptionEntity.ConsumptionAttachmentParam attachmentParam = new ConsumptionEntity.ConsumptionAttachmentParam();

                attachmentParam.uuid = bvDocInfo.fileuuid;
                attachmentParam.md5 = bvDocInfo.fileMd5;
                attachmentParam.name = bvDocInfo.filename;
                attachmentParam.extension = FileUtil.getFileExtension(attachmentParam.name);
                attachmentParam.size = bvDocInfo.filesize;

                consumptionParam.attechmentList.add(attachmentParam);
            }
        }

        // result.fill runs before the success check, so it runs for both outcomes.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(AddConsumption.class,
                RestInvoker.getMethod(AddConsumption.class, "createConsumption", consumptionParam), consumptionParam);

        result.fill(restResult);
        if (restResult.isSucc) {
            ResponseBody responseBody = (ResponseBody) restResult.result;
            // The whole response body is read as the id. new String uses the platform default
            // charset, and an IOException from bytes() propagates out of this method.
            result.id = new String(responseBody.bytes());
        }

        return result;
    }
}
