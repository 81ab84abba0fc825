/*
 * Plain data holders for project documents. ProjDocDetailRes wraps one document record in a REST
 * status. DocInfo is a serializable document record that carries its tags, and the class also
 * defines four relation-type constants. The outer event itself carries a raw REST result and a
 * date string.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import java.io.Serializable;
import java.util.List;

public class GetProjDocEvent {
    public final static int REL_PROJECT = 1;// 项目关联模型,
    public final static int REL_COMP_GRAPHIC = 2;// 图构件关联模型,
    public final static int REL_COMP_TYPE = 3;// 构件类型关联模型,
    public final static int REL_COMP_ATTR = 4;//构件属性关联模型

    public static class ProjDocDetailRes extends RestInvoker.RestStatus {
        public AddAttachBaseAdapter.BvDocInfo DocDetailRes; // 文档信息
    }

    public static class DocInfo implements Serializable {
        /**
         * Boxed Integer and Long fields can hold null when a value is missing. The primitive long,
         * int and boolean fields fall back to 0 or false instead, so only the boxed ones need null
         * checks.
         */
        public Integer enterpriseId; // 企业id
        public String docId; // 文档id
        public Integer relType; // 关联类型
        public String fileuuid; // 文件id
        public long ppid; // 文档资源id
        public String filename; // 文件名称
        public long filesize; // 文件大小
        public String weaveTime; // 上传时间
        public Integer fileType; // 文件类型
        public String thumbnailUuid; // 缩略图id
        public String fileMd5; // 文件md5
        public String extension; // 文件后缀名
        public String modifyTime; // 文件修改时间
        public Long modifyTimeStamp; // 文件修改时间戳
        /**
         * DocTag is Serializable as well, so a DocInfo together with its tags can be serialized as
         * one object, provided the List implementation is serializable.
         */
        public List<DocTag> tags; // 标签
        public String modifyUser; // 修改用户
        public String createUser; // 创建用户
        public String createTime; //创建时间
        public int docType;
        public boolean isPreview;
    }

    public static class DocTag implements Serializable {
        public String tagId; // 标签id
        public String tagName; // 标签内容
    }

    public RestInvoker.RestResult methodResponse;
    public String date;
}
