/*
 * Carries the data for adding or editing a survey point through AddSurveyPointJob. LocalArg holds
 * what the page collected: pictures already on the server and local photos still to upload.
 * RequestArg is the body posted to the server, and its pictures list combines both kinds once the
 * local photos are uploaded. Result holds only the REST status.
 */
package com.selroria.survey.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加或编辑勘测点
 */
public class AddSurveyPointEntity {

    /**
     * Describes one uploaded photo and its thumbnail. For newly uploaded photos, AddSurveyPointJob
     * fills the thumbnail fields with the photo's own id, md5 and size.
     */
    public static class Picture {
        public String uuid;
        public String name;
        public String extention;
        public String md5;
        public long size;
        public String thumbnailUuid;
        public String thumbnailMd5;
        public long thumbnailSize;
    }

    /** 页面填写的内容；editOrAddPhotos 为待上传的本地照片 */
    public static class LocalArg {
        public String id;
        public String type;
        public String depth;
        public String lat;
        public String lon;
        public String operatingPersonnel;
        public String surveyUnit;
        public long clientCreateTime;
        public List<Picture> alreadyExistedPhotos = new ArrayList<>();
        public List<Attachments.AttachmentItem> editOrAddPhotos = new ArrayList<>();
    }

    /** 提交给服务器的勘测点信息 */
    public static class RequestArg {
        public String id;
        public String type;
        public String depth;
        public String lat;
        public String lon;
        public String operatingPersonnel;
        public String surveyUnit;
        public long clientCreateTime;
        public List<Picture> pictures = new ArrayList<>();
    }

    public static class Result extends RestInvoker.RestStatus {
    }
}
