/*
 * Creates a new topic in a project, embedding any attached photos as inline images in its
 * rich-text content. The photos are compressed via the inherited mgr, and each distinct compressed
 * file gets an upload URL. Each file is then uploaded by a quick GET or by the base class upload,
 * and the resulting file id is turned into a download URL that is appended as an img tag. A failed
 * image ends the loop and returns the result with errMsg before any topic is created. The topic
 * itself is posted through LbRestMethodProxy, with a token built from the project and the current
 * enterprise.
 */
package com.selroria.libbbs.job;

import android.text.TextUtils;

import com.selroria.lbcommon.business.piccompress.CompressPictureEvent;
import com.selroria.lbcommon.business.piccompress.UpLoadCompressPicJob;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libbbs.jobparam.TopicEntity;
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
 * 添加帖子
 */
public class AddTopicJob extends UpLoadCompressPicJob {

    public AddTopicJob(Object param) {
        super(param, StorageHelper.getImageCachePath());
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return processAddTopic(param);
    }

    protected TopicEntity.AddBbsTopicResult processAddTopic(Object param) throws Throwable{

        // The param is cast without a null check, so this job expects a non-null AddBbsTopicArg.
        TopicEntity.AddBbsTopicArg arg = (TopicEntity.AddBbsTopicArg)param;
        TopicEntity.AddBbsTopicResult res = new TopicEntity.AddBbsTopicResult();

        if(arg.photos != null && !arg.photos.isEmpty()) {
            // Deduplicates compressed paths and keeps insertion order, so each file is uploaded
            // once and the images appear in the content in compression order.
            CopyOnWriteArraySet<String> retUpfids = new CopyOnWriteArraySet<>();
            List<CompressPictureEvent.CompressPicArg> retImgs = mgr.startCompressPic(arg.photos);
            // Null from the compressor means compression failed, so nothing is uploaded or posted.
            if (null == retImgs) {
                res.errMsg = "压缩图片失败啦！";
                return res;
            }

            for (CompressPictureEvent.CompressPicArg img : retImgs) {
                retUpfids.add(img.bigImagePath);
            }

            for (String filePathHash : retUpfids) {
                //上传图片
                MlUploadUrlEvent.MlUploadUrlArg arg1 = new MlUploadUrlEvent.MlUploadUrlArg();
                arg1.epId = SessionManager.getInstance().getCurrentEnterpriseId();
                arg1.projectId = arg.projectId;
                // The upload-URL request is keyed by the compressed file's MD5 and size, scoped to
                // the current enterprise and the topic's project.
                arg1.fileMd5 = Md5Utils.getFileMd5(filePathHash);
                arg1.fileSize = (int) FileUtil.getFileSize(filePathHash);
                MlUploadUrlEvent.MlUploadUrlRes retRes = MlUploadUrlJob.fetchUploadUrl(arg1);
                if (retRes.isSucc && retRes.uploadUrlResult != null && !TextUtils.isEmpty(retRes.uploadUrlResult.uploadUrl)) {
                    String uploadUrl = retRes.uploadUrlResult.uploadUrl;
                    String fileId;
                    // With isQuick the file is not transferred here; the body of a GET on the
                    // returned URL is taken as the file id.
                    if (retRes.uploadUrlResult.isQuick) {
                        Response response = OkHttpClientMgr.Instance().getOkHttpClient().newCall(
                                new Request.Builder().url(retRes.uploadUrlResult.uploadUrl).get().build()).execute();
                        // A non-success status or an empty body sets errMsg and breaks, which
                        // triggers the early return after the loop.
                        if (!response.isSuccessful()) {
                            response.close();
                            res.errMsg = "上传图片失败啦！";
                            break;
                        }
                        ResponseBody rb = response.body();
                        if(rb == null) {
                            res.errMsg = "上传图片失败啦！";
                            break;
                        }
                        fileId = rb.string();
                    } else {
                        Set<String> upfids = new HashSet<String>();
                        upfids.add(filePathHash);
                        HashMap<String, Integer> flags = new HashMap<String, Integer>();
                        flags.put(filePathHash, 1);

                        // The base class is primed with exactly this one path and flag 1, and the
                        // map startUpload returns is then read with the same path.
                        initUploadFiles(upfids);
                        setUploadFileFlag(flags);

                        Map<String, FileMetaInfo> pubPathiNfo = startUpload(uploadUrl, false);

                        // A null result or a cancelled job aborts the whole topic.
                        if (null == pubPathiNfo || isCancelled()) {
                            res.errMsg = "上传图片失败啦！";
                            break;
                        }

                        FileMetaInfo fileMetaInfo = pubPathiNfo.get(filePathHash);
                        fileId = fileMetaInfo.fileUUID;
                    }

                    //获取图片下载连接
                    MlDownloadUrlEvent.MlDownloadUrlArg dArg = new MlDownloadUrlEvent.MlDownloadUrlArg(fileId, arg.projectId);
                    // The file id from either branch is resolved to a download URL within the
                    // topic's project.
                    MlDownloadUrlEvent.MlDownloadUrlRes dRes = MlDownloadUrlJob.fetchDownloadUrl(dArg);

                    //添加图片到富文本中
                    if (dRes.isSucc && dRes.downloadUrl!= null && !TextUtils.isEmpty(dRes.downloadUrl)) {
                        // The caller's content is extended in place. For example, content "Crack
                        // on wall" plus URL U becomes "Crack on wall<br><img src="U"
                        // style="max-width:100%;">".
                        arg.param.content += "<br><img src=\"" + dRes.downloadUrl + "\" style=\"max-width:100%;\">";
                    } else {
                        res.errMsg = "上传图片失败啦！";
                        break;
                    }
                } else {
                    res.errMsg = "上传图片失败啦！";
                    break;
                }
            }

            // Only the failure branches set errMsg, so a non-empty value here means at least one
            // image failed.
            if (!TextUtils.isEmpty(res.errMsg)) {
                return res;
            }
        }

        // Unlike the reply flow, the token is derived from projectId and the current enterprise id
        // and passed explicitly. Only fill is applied afterwards, and no field of the server's
        // reply is read here.
        res.fill(LbRestMethodProxy.callMLWebMethodWithToken(AddTopic.class,
                        RestInvoker.getMethodEx(AddTopic.class, "addTopic", String.class, TopicEntity.AddBbsTopicParam.class),
                        RestUtil.convertToken(arg.projectId, SessionManager.getInstance().getCurrentEnterpriseId()),
                        arg.projectId,
                        arg.param));
        return res;
    }

    /**
     * The method name and parameter classes used in getMethodEx above must stay in line with this
     * declaration.
     */
    public interface AddTopic {
        @ServerName("myluban")
        @POST("rest/bbs/project/{projectId}")
        Call<Object> addTopic(@Path("projectId") String projectId, @Body TopicEntity.AddBbsTopicParam param) throws Exception;
    }
}
