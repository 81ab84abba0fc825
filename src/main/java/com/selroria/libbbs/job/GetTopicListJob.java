/*
 * Loads the topic list for an enterprise and project through a single POST, with epId and
 * projectId in the path and the search criteria as the JSON body.
 */
package com.selroria.libbbs.job;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libbbs.jobparam.TopicEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 获取帖子列表
 */
public class GetTopicListJob extends ParamJob {
    public GetTopicListJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return processTopicList(param);
    }

    protected TopicEntity.GetBbsTopicListResult processTopicList(Object param) throws Throwable{
        TopicEntity.GetBbsTopicListArg arg = (TopicEntity.GetBbsTopicListArg) param;
        TopicEntity.GetBbsTopicListResult res = new TopicEntity.GetBbsTopicListResult();

        // The parameter classes passed to getMethodEx must match getBbsTopicList's signature,
        // where epId is an Integer and projectId a String.
        RestInvoker.RestResult restResult = RestUtil.callMethodForToken(GetBbsTopicList.class,
                RestInvoker.getMethodEx(GetBbsTopicList.class, "getBbsTopicList", Integer.class, String.class, TopicEntity.BbsTopicSearchParam.class),
                arg.epId,
                arg.projectId,
                arg.param);
        res.fill(restResult);
        if (restResult.isSucc) {
            // bbsTopicList is set only on success, from the result decoded as BbsTopicList per the
            // Call declaration.
            res.bbsTopicList = (TopicEntity.BbsTopicList)restResult.result;
        }

        return res;
    }

    public interface GetBbsTopicList {
        @ServerName("myluban")
        @POST("rest/bbs/project/{epId}/{projectId}/list")
        Call<TopicEntity.BbsTopicList> getBbsTopicList(@Path("epId") Integer epId, @Path("projectId") String projectId, @Body TopicEntity.BbsTopicSearchParam param) throws Exception;
    }
}
