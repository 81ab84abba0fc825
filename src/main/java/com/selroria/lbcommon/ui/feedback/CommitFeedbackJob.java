/*
 * Submits a feedback report as a background job in two phases, uploading attachments and then
 * posting the report. Each attached picture is compressed, and the compressed files are uploaded
 * to FILE_UPLOAD_URL. The report fields, together with the file IDs the upload returned, are then
 * posted through the Feedback interface. Inside doExecute, bigImages, uploadFileStatusMap and
 * bigImageToOriginal are all keyed by the compressed image path, which ties each upload result
 * back to its original file name. A compression or upload failure returns a result carrying only
 * errMsg. A cancelled job skips the final post and returns the unfilled result.
 */
package com.selroria.lbcommon.ui.feedback;

import com.selroria.lbcommon.business.piccompress.CompressPictureEvent;
import com.selroria.lbcommon.business.piccompress.UpLoadCompressPicJob;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 反馈
 * <p>
 * The type CommitFeedbackJob.
 */
public class CommitFeedbackJob extends UpLoadCompressPicJob<FeedbackEvent.CommitFeedbackResult> {
    /**
     * The constant FILE_UPLOAD_URL.
     */
    private static final String FILE_UPLOAD_URL = ServerAddrMgr.Instance().
            get("feedback") + "/rest/feedback/pdsclient/attach";

    /**
     * Instantiates a new Commit feedback job.
     *
     * @param arg             the arg
     * @param userDocRootPath the user doc root path
     */
    public CommitFeedbackJob(Object arg, String userDocRootPath) {
        super(arg, userDocRootPath);
    }

    @Override
    protected FeedbackEvent.CommitFeedbackResult doExecute(Object o) throws Throwable {
        // The argument must be a CommitFeedbackArg, otherwise the cast throws before any work
        // starts.
        FeedbackEvent.CommitFeedbackArg arg = (FeedbackEvent.CommitFeedbackArg) o;
        FeedbackEvent.CommitFeedbackResult vo = new FeedbackEvent.CommitFeedbackResult();

        List<String> bigImages = new ArrayList<>();
        //指定上传文件列表来源于压缩图片后的
        Set<String> uploadFileSet = new HashSet<>();
        HashMap<String, Integer> uploadFileStatusMap = new HashMap<>();
        //需要上传的原始文件列表
        List<String> originalPicList = new ArrayList<>(arg.attachPathNameMap.keySet());
        //key是大图文件，vaule是原图文件
        Map<String, String> bigImageToOriginal = new HashMap<>();
        if (!originalPicList.isEmpty()) {
            // The keys of attachPathNameMap are the original picture paths. A null list from
            // startCompressPic is treated as a compression failure and ends the job with an error
            // message.
            List<CompressPictureEvent.CompressPicArg> compressPicArgList = mgr.startCompressPic(originalPicList);
            if (compressPicArgList == null) {
                vo.errMsg = "压缩图片文件失败啦！";
                return vo;
            }
            for (CompressPictureEvent.CompressPicArg compressPicArg : compressPicArgList) {
                bigImages.add(compressPicArg.bigImagePath);
                // Every compressed image gets the same flag value 1 in the map that
                // setUploadFileFlag receives below.
                uploadFileStatusMap.put(compressPicArg.bigImagePath, 1);
                bigImageToOriginal.put(compressPicArg.bigImagePath, compressPicArg.path);
            }
            uploadFileSet.addAll(bigImages);
        }

        Map<String, FileMetaInfo> fileMetaInfoMap = null;
        //是否上传文件
        if (!uploadFileSet.isEmpty()) {
            // The files are registered first, then flagged, then uploaded, in that order, and
            // startUpload returns metadata keyed by compressed path.
            this.initUploadFiles(uploadFileSet);
            //设置哪些文件上传图片
            this.setUploadFileFlag(uploadFileStatusMap);
            //上传所有图片文件
            fileMetaInfoMap = startUpload(FILE_UPLOAD_URL, false);
            if (fileMetaInfoMap == null) {
                // A null map is reported as an upload failure only when the job was not cancelled.
                // A cancelled job falls through, skips the post below and returns a result without
                // errMsg.
                if (!isCancelled()) {
                    vo.errMsg = "上传文件失败啦！";
                    return vo;
                }
            }
        }

        if (!isCancelled()) {
            FeedbackEvent.FeedbackProblemParam param = new FeedbackEvent.FeedbackProblemParam();
            List<FeedbackEvent.AttachInfo> fileInfos = new ArrayList<>();
            if (fileMetaInfoMap != null) {
                // Iterating bigImages keeps compression order. Each compressed path maps back to
                // its original path and then to its display name, e.g. "/a/x_big.jpg" to
                // "/a/x.jpg" to "x.jpg".
                for (int i = 0; i < bigImages.size(); i++) {
                    FileMetaInfo fileMetaInfo = fileMetaInfoMap.get(bigImages.get(i));
                    FeedbackEvent.AttachInfo fileInfo = new FeedbackEvent.AttachInfo();
                    fileInfo.fileId = fileMetaInfo.fileUUID;
                    //原始文件名
                    fileInfo.fileName = arg.attachPathNameMap.get(bigImageToOriginal.get(bigImages.get(i)));
                    // Per the AttachInfo field comment, type 1 means picture, and every attachment
                    // sent here is a picture.
                    fileInfo.fileType = 1;
                    fileInfos.add(fileInfo);
                }
            }
            // When there were no pictures, attachs is an empty list rather than null.
            param.attachs = fileInfos;
            param.contact = arg.contact;
            param.contactinfo = arg.contactinfo;
            param.content = arg.content;
            param.deployment = arg.deployment;
            param.deviceinfo = arg.deviceinfo;
            param.enterprise = arg.enterprise;
            param.epid = arg.epid;
            param.productId = arg.productId;
            param.type = arg.type;
            param.version = arg.version;

            // The Retrofit method is found by the name "addFeedbackProblem", so renaming the
            // interface method breaks this lookup.
            RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Feedback.class,
                    RestInvoker.getMethod(Feedback.class, "addFeedbackProblem", param), param);
            vo.fill(result);
        }

        return vo;
    }

    /**
     * The interface Feedback.
     */
    public interface Feedback {
        /**
         * Add feedback problem call.
         *
         * @param param the param
         * @return the call
         * @throws Exception the exception
         */
        @POST("rest/feedback/pdsclient/problem")
        @ServerName("feedback")
        Call<ResponseBody> addFeedbackProblem(@Body FeedbackEvent.FeedbackProblemParam param) throws Exception;
    }
}
