/*
 * Posts a reply to a topic, first turning any attached photos into inline images. Photos are
 * compressed by the inherited mgr. Each compressed file then gets an upload URL and is uploaded,
 * either by a plain GET on that URL or through the inherited upload methods, after which a
 * download URL is fetched for the stored file. Each download URL is appended as an img tag to the
 * reply content, and the reply is sent through the Rest interface only when every image succeeded.
 * Any image failure stops processing and returns the event with errMsg set, without the REST call.
 */
package com.selroria.libbbs.job;

import android.text.TextUtils;

import com.selroria.lbcommon.business.piccompress.CompressPictureEvent;
import com.selroria.lbcommon.business.piccompress.UpLoadCompressPicJob;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libbbs.jobparam.AddCommentEvent;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.mylubancommon.events.MlDownloadUrlEvent;
import com.selroria.mylubancommon.events.MlUploadUrlEvent;
import com.selroria.mylubancommon.jobs.MlDownloadUrlJob;
import com.selroria.mylubancommon.jobs.MlUploadUrlJob;
import com.selroria.mylubancommon.network.RestUtil;
import com.selroria.mylubancommon.path.StorageHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 评论帖子
 */
public class AddCommentJob extends UpLoadCompressPicJob {

    public AddCommentJob(Object param) {
        // Hands the image cache directory to the compress-and-upload base class along with the job
        // parameter.
        super(param, StorageHelper.getImageCachePath());
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return processAddComment(param);
    }

    protected AddCommentEvent processAddComment(Object param) throws Throwable{
        AddCommentEvent event = new AddCommentEvent();
        AddCommentEvent.Arg arg = (AddCommentEvent.Arg)param;

        // A null arg skips all work, and the returned event is never filled.
        if(arg != null) {
            if(arg.photos != null && !arg.photos.isEmpty()) {
                // The set collapses duplicate compressed paths, so each file is uploaded at most
                // once. Being list-backed, it iterates in insertion order, which fixes the order
                // of the img tags in the content.
                CopyOnWriteArraySet<String> retUpfids = new CopyOnWriteArraySet<>();
                List<CompressPictureEvent.CompressPicArg> retImgs = mgr.startCompressPic(arg.photos);
                // A null list is treated as a compression failure, and the reply is not posted.
                if (null == retImgs) {
                    event.errMsg = "压缩图片失败啦！";
                    return event;
                }

                for (CompressPictureEvent.CompressPicArg img : retImgs) {
                    retUpfids.add(img.bigImagePath);
                }

                for (String filePathHash : retUpfids) {
                    //上传图片
                    MlUploadUrlEvent.MlUploadUrlArg arg1 = new MlUploadUrlEvent.MlUploadUrlArg();
                    arg1.epId = SessionManager.getInstance().getCurrentEnterpriseId();
                    arg1.projectId = arg.projectId;
                    // The upload-URL request carries the compressed file's MD5 and size, scoped to
                    // the current enterprise and the reply's project. The size is cast to int.
                    arg1.fileMd5 = Md5Utils.getFileMd5(filePathHash);
                    arg1.fileSize = (int) FileUtil.getFileSize(filePathHash);
                    MlUploadUrlEvent.MlUploadUrlRes res = MlUploadUrlJob.fetchUploadUrl(arg1);
                    if (res.isSucc && res.uploadUrlResult != null && !TextUtils.isEmpty(res.uploadUrlResult.uploadUrl)) {
                        String uploadUrl = res.uploadUrlResult.uploadUrl;
                        String fileId;
                        // When isQuick is set, this code sends no file bytes: a GET on the
                        // returned URL yields the file id as its body text.
                        if (res.uploadUrlResult.isQuick) {
                            Response response = OkHttpClientMgr.Instance().getOkHttpClient().newCall(
                                    new Request.Builder().url(res.uploadUrlResult.uploadUrl).get().build()).execute();
                            // A failed status or a missing body records errMsg and breaks out of
                            // the loop; the check after the loop then returns early.
                            if (!response.isSuccessful()) {
                                response.close();
                                event.errMsg = "上传图片失败啦！";
                                break;
                            }
                            ResponseBody rb = response.body();
                            if(rb == null) {
                                event.errMsg = "上传图片失败啦！";
                                break;
                            }
                            fileId = rb.string();
                        } else {
                            // Otherwise the base class is primed with a one-path set and a flag of
                            // 1 for that path before startUpload runs. The map it returns is read
                            // with the same path to get the stored file's UUID.
                            Set<String> upfids = new HashSet<String>();
                            upfids.add(filePathHash);
                            HashMap<String, Integer> flags = new HashMap<String, Integer>();
                            flags.put(filePathHash, 1);

                            initUploadFiles(upfids);
                            setUploadFileFlag(flags);

                            Map<String, FileMetaInfo> pubPathiNfo = startUpload(uploadUrl, false);

                            // A null map or a cancelled job counts as failure, even if the upload
                            // itself finished.
                            if (null == pubPathiNfo || isCancelled()) {
                                event.errMsg = "上传图片失败啦！";
                                break;
                            }
                            FileMetaInfo fileInfo = pubPathiNfo.get(filePathHash);
                            fileId = fileInfo.fileUUID;
                        }

                        //获取图片下载连接
                        MlDownloadUrlEvent.MlDownloadUrlArg dArg = new MlDownloadUrlEvent.MlDownloadUrlArg(fileId, arg.projectId);
                        // Both upload branches arrive here with a file id, which is exchanged for
                        // a download URL in the same project.
                        MlDownloadUrlEvent.MlDownloadUrlRes dRes = MlDownloadUrlJob.fetchDownloadUrl(dArg);

                        //添加图片到富文本中
                        if (dRes.isSucc && dRes.downloadUrl != null && !TextUtils.isEmpty(dRes.downloadUrl)) {
                            // The caller's arg.param.content is modified in place. For example,
                            // content "Nice" with download URL U becomes "Nice<br><img src="U"
                            // style="max-width:100%;">", and a second image appends another such
                            // tag after it.
                            arg.param.content += "<br><img src=\"" + dRes.downloadUrl + "\" style=\"max-width:100%;\">";
                        } else {
                            event.errMsg = "上传图片失败啦！";
                            break;
                        }
                    } else {
                        event.errMsg = "上传图片失败啦！";
                        break;
                    }
                }
                // Only the failure branches above set errMsg, so a non-empty value means an image
                // failed and the reply is not posted.
                if (!TextUtils.isEmpty(event.errMsg)) {
                    return event;
                }
            }

            // The method name and parameter classes given to getMethodEx mirror the addComment
            // declaration below, so they must change together with it. topicId and epId fill the
            // URL path, and param is the JSON body.
            RestInvoker.RestResult res = RestUtil.callMethodForToken(Rest.class,
                    RestInvoker.getMethodEx(Rest.class, "addComment", Integer.class, Integer.class, AddCommentEvent.AddBbsReplayParam.class),
                    arg.topicId,
                    arg.epId,
                    arg.param);
            event.fill(res);
            if (event.isSucc) {
                // On success the result, typed Integer by the Call declaration, is the comment
                // count the server returns.
                event.commentCount = (Integer)(res.result);
            }
        }
        return event;
    }

    /**
     * This Retrofit declaration targets the server named myluban. It is not called directly; it is
     * located by name above.
     */
    public interface Rest {
        @ServerName("myluban")
        @POST("rest/bbs/replay/{topicId}/{epId}")
        Call<Integer> addComment(@Path("topicId") Integer topicId, @Path("epId") Integer epId, @Body AddCommentEvent.AddBbsReplayParam param) throws Exception;
    }
}
