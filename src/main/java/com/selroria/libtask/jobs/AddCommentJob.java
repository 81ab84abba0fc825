/*
 * Adds a comment to a task and, when the server accepts it, fills in the comment text and an
 * avatar reference so the caller can show the new comment at once. addComment wraps the text in a
 * plain-text UTF-8 body and sends it with PUT to rest/task/{taskId}/comments. The avatar comes
 * from one of three places: a local picture path, the value cached in TaskCache, or a one-off head
 * icon download whose first URL is then cached.
 */
package com.selroria.libtask.jobs;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lbcommon.ui.usericon.GetHeadIconJob;
import com.selroria.lbcommon.ui.usericon.PortraitDownloadResult;
import com.selroria.libtask.filter.TaskCache;
import com.selroria.libtask.jobparam.TaskCommentEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;
import com.selroria.mylubancommon.path.StorageHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Rest Request, use token.
 */
public class AddCommentJob extends ParamJob {
    @Override
    protected Object doExecute(Object param) throws Throwable {
        return addComment(param);
    }

    public AddCommentJob(Object param) {
        super(param);
    }

    protected TaskCommentEvent.AddCommentResult addComment(Object param) throws Throwable {
        TaskCommentEvent.AddCommentParam commentParam = (TaskCommentEvent.AddCommentParam) param;
        TaskCommentEvent.AddCommentResult result = new TaskCommentEvent.AddCommentResult();
        // The comment goes out as raw UTF-8 text, not JSON, so content is sent exactly as given.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), commentParam.content);
        RestInvoker.RestResult apiResult = RestUtil.callMethodForToken(
                Rest.class,
                RestInvoker.getMethodEx(Rest.class, "addComment",
                        String.class, RequestBody.class),
                commentParam.taskId, body);
        result.fill(apiResult);
        // On failure, content and userUuid are left unset.
        if (apiResult.isSucc) {
            result.content = commentParam.content;
            String curUserUuid = StorageHelper.getUserPicPath();
            if (curUserUuid != null) {
                result.userUuid =  "file://" + curUserUuid;
            } else if (TaskCache.getInstance().getCachedUserUuid() == null ||
                    TaskCache.getInstance().getCachedUserUuid().isEmpty()) {
                // Only reached when there is no local picture and nothing cached. The first
                // downloaded URL is stored in TaskCache so later comments skip this extra request.
                // If the download fails or returns no URLs, userUuid stays unset and nothing is
                // cached, so the next comment tries again.
                PortraitDownloadResult downloadResult = GetHeadIconJob.getHeadIcon(
                        new PortraitDownloadResult.UsernameParam(SessionManager.getInstance().getUsername()));
                if (downloadResult.isSucc && downloadResult.data != null &&
                        downloadResult.data.downloadUrls != null && downloadResult.data.downloadUrls.size() > 0) {
                    result.userUuid = downloadResult.data.downloadUrls.get(0);
                    TaskCache.getInstance().setCachedUserUuid(result.userUuid);
                }
            } else {
                result.userUuid = TaskCache.getInstance().getCachedUserUuid();
            }
        }
        return result;
    }

    public interface Rest {
        @ServerName("myluban")
        @PUT("rest/task/{taskId}/comments")
        Call<Object> addComment(@Path("taskId") String taskId, @Body RequestBody json) throws Exception;
    }
}
