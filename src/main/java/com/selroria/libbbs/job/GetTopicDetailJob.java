/*
 * Fetches a topic's detail and, on a first view, also bumps its server-side read count. The static
 * getTopicDetail does the work, so it can be called without the job; the job's execute path just
 * casts its param and delegates. The read-count call happens only after a successful detail fetch,
 * and its failure does not change the event's status.
 */
package com.selroria.libbbs.job;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libbbs.jobparam.GetTopicDetailEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * 获取帖子详情
 */
public class GetTopicDetailJob extends ParamJob {
    public GetTopicDetailJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return processTopicDetail(param);
    }

    protected GetTopicDetailEvent processTopicDetail(Object param) throws Throwable{
        return getTopicDetail((GetTopicDetailEvent.BbsDetailParam)param);
    }

    public static GetTopicDetailEvent getTopicDetail(GetTopicDetailEvent.BbsDetailParam bbsDetailParam) {
        final GetTopicDetailEvent event = new GetTopicDetailEvent();
        // The method is looked up by the argument object rather than by explicit parameter
        // classes.
        RestInvoker.RestResult res = RestUtil.callMethodForToken(Rest.class,
                RestInvoker.getMethod(Rest.class, "getDetail", bbsDetailParam),
                bbsDetailParam);
        event.fill(res);
        if (event.isSucc) {
            event.result = (GetTopicDetailEvent.BbsResultView)(res.result);
            // The read-count PUT is sent only when isFirstEnter is set.
            if (bbsDetailParam.isFirstEnter) {
                //增加阅读数
                RestInvoker.RestResult readCountRest = RestUtil.callMethodForToken(ReadCountRest.class,
                        RestInvoker.getMethod(ReadCountRest.class, "readCount", Integer.class), bbsDetailParam.topicId);
                if(readCountRest.isSucc && event.result != null) {
                    // The local count is bumped instead of refetched. A detail returned with
                    // readCount 5 shows 6 when the PUT succeeded, and stays 5 otherwise.
                    event.result.readCount++;
                }
            }
        }
        return event;
    }

    public interface Rest {
        @ServerName("myluban")
        @POST("rest/bbs/get/detail")
        Call<GetTopicDetailEvent.BbsResultView> getDetail(@Body GetTopicDetailEvent.BbsDetailParam param);
    }

    public interface ReadCountRest {
        @ServerName("myluban")
        @PUT("rest/bbs/readcount/{topicId}")
        Call<Object> readCount(@Path("topicId") Integer topicId);
    }
}
