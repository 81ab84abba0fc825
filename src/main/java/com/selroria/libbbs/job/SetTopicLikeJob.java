/*
 * Sets or clears a like on a topic with one PUT, returning the new like count and the like state
 * the caller requested.
 */
package com.selroria.libbbs.job;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libbbs.jobparam.SetTopicLikeEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * 主题赞
 */
public class SetTopicLikeJob extends ParamJob {
    public SetTopicLikeJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return processTopicLike(param);
    }

    protected SetTopicLikeEvent processTopicLike(Object param) throws Throwable{

        SetTopicLikeEvent event = new SetTopicLikeEvent();
        SetTopicLikeEvent.Arg arg = (SetTopicLikeEvent.Arg)param;
        RestInvoker.RestResult res = RestUtil.callMethodForToken(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "setTopicLike", Integer.class, Integer.class),
                arg.topicId,
                arg.approve);
        event.fill(res);
        if (event.isSucc) {
            // likeCount is read from the Integer result only on success.
            event.likeCount = (Integer) res.result;
        }
        // isLike mirrors the requested approve value whether or not the call succeeded: 1 gives
        // true, 0 gives false, and any other value leaves the event's default.
        if (arg.approve == 1) {
            event.isLike = true;
        } else if (arg.approve == 0) {
            event.isLike = false;
        }

        return event;
    }

    public interface Rest {
        @ServerName("myluban")
        @PUT(value = "rest/bbs/topic/{topicId}/approve/{approve}")
        Call<Integer> setTopicLike(@Path("topicId") Integer topicId, @Path("approve") Integer approve);
    }
}
