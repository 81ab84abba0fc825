/*
 * Data types passed between the feedback screen, its jobs and the feedback server. They cover the
 * results posted back as events, the commit argument the screen builds, the request body
 * CommitFeedbackJob sends, and the problem type entries.
 */
package com.selroria.lbcommon.ui.feedback;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The type FeedbackEvent.
 */
public class FeedbackEvent {

    /**
     * typeList is set only when the REST call succeeded.
     */
    public static class GetFeedbackTypeListResult extends RestInvoker.RestStatus {

        public List<ProblemTypeInfo> typeList;
    }

    /**
     * Adds nothing to RestStatus. CommitFeedbackJob sets errMsg directly on local compression or
     * upload failures.
     */
    public static class CommitFeedbackResult extends RestInvoker.RestStatus {
    }

// param and arg//

    public static class CommitFeedbackArg {

        /**
         * 文件路径与文件名键值对
         */
        public Map<String, String> attachPathNameMap;

        public String content;// 反馈问题内容
        public String contact;// 联系人
        public String deviceinfo;// 设备信息
        public String enterprise;// 企业名称
        public int epid;// 企业id
        public Integer productId;// 产品id
        public Integer type;// 反馈类型
        public String version;// 版本号
        public String contactinfo;//联系方式
        public String deployment;//部署模式
    }


    /**
     * Mirrors CommitFeedbackArg except that the attachment map is replaced by attachs, and
     * CommitFeedbackJob copies every other field across.
     */
    public static class FeedbackProblemParam {

        public List<AttachInfo> attachs;// 附件信息
        public String content;// 反馈问题内容
        public String contact;// 联系人
        public String deviceinfo;// 设备信息
        public String enterprise;// 企业名称
        public int epid;// 企业id
        public Integer productId;// 产品id
        public Integer type;// 反馈类型
        public String version;// 版本号
        public String contactinfo;//联系方式
        public String deployment;//部署方式
    }

    public static class AttachInfo {
        public String fileId;// 附件id
        public String fileName;// 附件名称
        public Integer fileType;// 附件类型, 1 图片
    }

    /**
     * Serializable so a list of these can travel as an intent extra in the type update broadcast.
     */
    public static class ProblemTypeInfo implements Serializable {
        public Integer typeId;
        public String typeName;
    }
}
