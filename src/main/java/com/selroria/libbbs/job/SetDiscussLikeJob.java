/*
 * Sets or clears a like on a reply with a single PUT and reports the reply's new like count.
 */
package com.selroria.libbbs.job;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libbbs.jobparam.SetDiscussLikeEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * 评论赞
 */
public class SetDiscussLikeJob extends ParamJob {
    public SetDiscussLikeJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return processDiscussLike(param);
    }

    protected SetDiscussLikeEvent processDiscussLike(Object param) throws Throwable{

        SetDiscussLikeEvent event = new SetDiscussLikeEvent();
        SetDiscussLikeEvent.Arg arg = (SetDiscussLikeEvent.Arg)param;
        // replyId and approve are both sent as path segments. For example, reply 42 with approve 1
        // targets rest/bbs/reply/42/approve/1.
        RestInvoker.RestResult res = RestUtil.callMethodForToken(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "setDiscussLike", Integer.class, Integer.class),
                arg.replyId,
                arg.approve);
        event.fill(res);
        if (event.isSucc) {
            // The count and the reply id are copied only on success, so on failure the event does
            // not identify the reply.
            event.replyLikeCount = (Integer) res.result;
            event.replyId = arg.replyId;
        }
        return event;
    }

    public interface Rest {
        @ServerName("myluban")
        @PUT(value = "rest/bbs/reply/{replyId}/approve/{approve}")
        Call<Integer> setDiscussLike(@Path("replyId") Integer replyId, @Path("approve") Integer approve);
    }
}
