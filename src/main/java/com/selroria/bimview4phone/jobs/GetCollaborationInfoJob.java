/*
 * Builds the user's collaboration list in three ordered steps that share one
 * SearchCollaborationResult. It first fetches the cooperation types, then the cooperation
 * identities, and only if both succeed posts the query param to the bimco
 * MyLubanAppCollaborationList endpoint. Each step's outcome is passed to fill on the same result.
 * The method returns at the first failure, so a failed earlier step means no list request is made.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CollaborationEvent;
import com.selroria.bimview4phone.events.GetCooperationTypeEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;
import com.selroria.mylubancommon.jobs.GetCooperationIdentifyJob;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 我的协作项目列表Job
 */
public class GetCollaborationInfoJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getCollaborationInfo(arg);
    }

    public GetCollaborationInfoJob(Object arg) {
        super(arg);
    }

    protected CollaborationEvent.SearchCollaborationResult getCollaborationInfo(Object arg) throws Throwable {
        CollaborationEvent.SearchCollaborationQueryParamMA param = (CollaborationEvent.SearchCollaborationQueryParamMA) arg;

        CollaborationEvent.SearchCollaborationResult result = new CollaborationEvent.SearchCollaborationResult();

        // Both lookups are called with false; here their events serve only for success status and
        // messages and are not stored on the result.
        GetCooperationTypeEvent getCooperationTypeEvent = GetCooperationTypeJob.fetchCooperationType(false);
        result.fill(getCooperationTypeEvent);
        if (!getCooperationTypeEvent.isSucc) {
            // The default text is set only when the failed step left errMsg null or empty;
            // otherwise result.errMsg is left as fill set it.
            if (getCooperationTypeEvent.errMsg == null || getCooperationTypeEvent.errMsg.isEmpty()) {
                result.errMsg = "获取数据失败";
            }
            return result;
        }

        GetCooperationIdentifyEvent getCooperationIdentifyEvent = GetCooperationIdentifyJob.fetchCooperationIdentify(false);
        result.fill(getCooperationIdentifyEvent);
        if (!getCooperationIdentifyEvent.isSucc) {
            if (getCooperationIdentifyEvent.errMsg == null || getCooperationIdentifyEvent.errMsg.isEmpty()) {
                result.errMsg = "获取数据失败";
            }
            return result;
        }


        // Reached only after both prerequisite fetches succeeded; getMethod finds the endpoint
        // from the param, which is also sent as the POST body.
        RestInvoker.RestResult getCollaborationInfosResult = LbRestMethodProxy.callMethod(GetCollaborationInfos.class,
                RestInvoker.getMethod(GetCollaborationInfos.class, "getMyLubanAppCollaborationList", param),
                param);
        result.fill(getCollaborationInfosResult);
        if (getCollaborationInfosResult.isSucc) {
            result.info = (CollaborationEvent.MyLubanAppCollaborationInfo) getCollaborationInfosResult.result;
        } else {
            // Same fallback as the earlier steps: the fixed text is used only when the call
            // supplied no message.
            if (getCollaborationInfosResult.errMsg == null || getCollaborationInfosResult.errMsg.isEmpty()) {
                result.errMsg = "获取数据失败";
            }
        }

        return result;
    }


    public static interface GetCollaborationInfos {
        @ServerName("bimco")
        @POST("rs/co/MyLubanAppCollaborationList")
        public Call<CollaborationEvent.MyLubanAppCollaborationInfo> getMyLubanAppCollaborationList(
                @Body CollaborationEvent.SearchCollaborationQueryParamMA param)
                throws Exception;
    }
}
