/*
 * Deletes a single reply by its id through one DELETE call and reports the outcome in a
 * DeleteCommentEvent.
 */
package com.selroria.libbbs.job;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libbbs.jobparam.DeleteCommentEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Path;

/**
 * 删除评论
 */
public class DeleteCommentJob extends ParamJob {
    public DeleteCommentJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return processDeleteComment(param);
    }

    protected DeleteCommentEvent processDeleteComment(Object param) throws Throwable{

        DeleteCommentEvent event = new DeleteCommentEvent();
        // The param must be an Integer reply id; a null param fails on unboxing with a
        // NullPointerException.
        int cid = (Integer)param;
        RestInvoker.RestResult res = RestUtil.callMethodForToken(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "delComment", Integer.class),
                cid);
        event.fill(res);
        if (event.isSucc) {
            // The id is echoed back only on success, so the event identifies which reply was
            // removed. On failure cid keeps its default.
            event.cid = cid;
        }

        return event;
    }

    public interface Rest {
        @ServerName("myluban")
        @DELETE(value = "rest/bbs/replay/{replayId}")
        Call<Boolean> delComment(@Path("replayId") Integer topicId);
    }
}
