/*
 * Saves a survey point; adding and editing share this job. It copies the page's fields into a
 * request and uploads any new local photos through the inherited upload helpers. It then appends a
 * picture entry for each uploaded file and posts the request to the save endpoint. The upload has
 * to finish first, because those entries need the server's file ids. initUploadFiles hands over
 * the path set before startUpload runs.
 */
package com.selroria.survey.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.upload.UploadFileJob;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.survey.events.AddSurveyPointEntity;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 上传新添加的照片，再提交勘测点信息（添加和编辑共用）
 */
public class AddSurveyPointJob extends UploadFileJob<AddSurveyPointEntity.Result> {

    public AddSurveyPointJob(AddSurveyPointEntity.LocalArg arg) {
        super(arg);
    }

    @Override
    protected AddSurveyPointEntity.Result doExecute(Object param) throws Throwable {
        AddSurveyPointEntity.LocalArg arg = (AddSurveyPointEntity.LocalArg) param;
        AddSurveyPointEntity.Result result = new AddSurveyPointEntity.Result();

        AddSurveyPointEntity.RequestArg request = new AddSurveyPointEntity.RequestArg();
        request.id = arg.id;
        request.type = arg.type;
        request.depth = arg.depth;
        request.lat = arg.lat;
        request.lon = arg.lon;
        request.operatingPersonnel = arg.operatingPersonnel;
        request.surveyUnit = arg.surveyUnit;
        request.clientCreateTime = arg.clientCreateTime;
        // Pictures already on the server are kept unchanged and come first in the list.
        request.pictures.addAll(arg.alreadyExistedPhotos);

        if (!arg.editOrAddPhotos.isEmpty()) {
            // A LinkedHashSet drops duplicate paths and keeps the photos' order, so two items with
            // the same file upload that file once.
            Set<String> paths = new LinkedHashSet<>();
            for (Attachments.AttachmentItem item : arg.editOrAddPhotos) {
                paths.add(item.filePath);
            }
            initUploadFiles(paths);
            Map<String, FileMetaInfo> uploaded = startUpload(null);
            // A cancelled job returns null instead of a result, and nothing is posted.
            if (isCancelled()) {
                return null;
            }
            // The upload counts as failed unless every distinct path came back with meta info; a
            // partial map, such as 2 entries for 3 paths, stops the save with an error.
            if (uploaded == null || uploaded.size() != paths.size()) {
                result.errMsg = "上传照片失败";
                return result;
            }
            for (Attachments.AttachmentItem item : arg.editOrAddPhotos) {
                // Looks up the meta info by path, so items that share a path also share one
                // uploaded file.
                FileMetaInfo meta = uploaded.get(item.filePath);
                AddSurveyPointEntity.Picture picture = new AddSurveyPointEntity.Picture();
                picture.uuid = meta.fileUUID;
                picture.md5 = meta.fileMD5;
                picture.size = meta.fileSize;
                picture.name = item.name;
                picture.extention = FileUtil.getFileExtension(item.filePath);
                // 照片本身作为缩略图
                picture.thumbnailUuid = meta.fileUUID;
                picture.thumbnailMd5 = meta.fileMD5;
                picture.thumbnailSize = meta.fileSize;
                request.pictures.add(picture);
            }
        }

        // Only the status of the save call fills the result; no response body is read.
        RestInvoker.RestResult res = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "savePoint", request), request);
        result.fill(res);
        return result;
    }

    public interface Rest {
        @POST("rs/survey/point/save")
        Call<Object> savePoint(@Body AddSurveyPointEntity.RequestArg arg);
    }
}
