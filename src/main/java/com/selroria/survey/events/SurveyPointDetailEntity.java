/*
 * Describes one survey point's detail request and reply for SurveyPointDetailJob. RequestArg
 * carries the point id placed in the URL path, the reply is parsed into ResponseData wrapping an
 * Entity, and Result holds that data next to the REST status.
 */
package com.selroria.survey.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 勘测点详情
 */
public class SurveyPointDetailEntity {

    public static class RequestArg {
        public String id;
    }

    public static class Picture implements Serializable {
        public String uuid;
        public String name;
        public String extention;
        public String md5;
        public long size;
        public String thumbnailUuid;
        public String thumbnailMd5;
        public long thumbnailSize;
    }

    /**
     * Serializable together with its Picture list, so a loaded detail can be carried whole in an
     * Intent or Bundle.
     */
    public static class Entity implements Serializable {
        public String id;
        public String no;
        public String type;         // 勘测点类型
        public String depth;        // 采样孔深度
        public String realLat;      // 实际勘测位置
        public String realLon;
        public String realName;     // 操作人
        public String updatedBy;
        public ArrayList<Picture> pictures = new ArrayList<>();
    }

    public static class ResponseData {
        public Entity entity;
    }

    public static class Result extends RestInvoker.RestStatus {
        public ResponseData responseData;
    }
}
