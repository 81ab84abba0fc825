/*
 * Deletes a topic for a given enterprise with a single DELETE call. The event carries only the
 * status set by fill, with no id or payload.
 */
package com.selroria.libbbs.job;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libbbs.jobparam.DeleteTopicEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Path;

/**
 * 删除帖子
 */
public class DeleteTopicJob extends ParamJob {

    public DeleteTopicJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return processDeleteTopic(param);
    }

    protected DeleteTopicEvent processDeleteTopic(Object param) throws Throwable{
        DeleteTopicEvent event = new DeleteTopicEvent();
        DeleteTopicEvent.Arg arg = (DeleteTopicEvent.Arg)param;
        // topicId and epId fill the two path segments in that order. The Integer classes passed to
        // getMethodEx must match the delTopic declaration.
        RestInvoker.RestResult res = RestUtil.callMethodForToken(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "delTopic", Integer.class, Integer.class),
                arg.topicId,
                arg.epId);
        event.fill(res);
        return event;
    }

    public interface Rest {
        @ServerName("myluban")
        @DELETE(value = "rest/bbs/{topicId}/{epId}")
        Call<Object> delTopic(@Path("topicId") Integer topicId, @Path("epId") Integer epId);
    }
}
