/*
 * Pins or unpins a topic with one PUT that carries the flag as a JSON boolean body.
 */
package com.selroria.libbbs.job;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libbbs.jobparam.SetTopicTopEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * 帖子置顶
 */
public class SetTopicTopJob extends ParamJob {
    public SetTopicTopJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return processTopicTop(param);
    }

    protected SetTopicTopEvent processTopicTop(Object param) throws Throwable{

        SetTopicTopEvent event = new SetTopicTopEvent();
        SetTopicTopEvent.Arg arg = (SetTopicTopEvent.Arg)param;
        // top is copied before the call, so the event reports the requested state even when the
        // request fails.
        event.top = arg.top;
        // topicId goes in the path and top is the body. The Boolean class in getMethodEx must
        // match setTopicTop's declaration.
        RestInvoker.RestResult res = RestUtil.callMethodForToken(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "setTopicTop", Integer.class, Boolean.class),
                arg.topicId,
                arg.top);
        event.fill(res);
        return event;
    }

    public interface Rest {
        @ServerName("myluban")
        @PUT(value = "rest/bbs/{topicId}/top")
        Call<Object> setTopicTop(@Path("topicId") Integer topicId, @Body Boolean top);
    }
}
