/*
 * Loads a department's survey page data with two requests: first the department info by id, then
 * the planned points. A failed department request does not stop the point request; its error text
 * goes into getDeptErrorMsg. The result's own status comes only from the point request.
 */
package com.selroria.survey.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.survey.events.DeptInfoEntity;
import com.selroria.survey.events.SurveyPointEntity;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 获取项目部的勘测信息及其计划勘测点
 */
public class GetSurveyPointJob extends ParamJob<SurveyPointEntity.Result> {

    public GetSurveyPointJob(SurveyPointEntity.RequestArg arg) {
        super(arg);
    }

    @Override
    protected SurveyPointEntity.Result doExecute(Object param) throws Throwable {
        SurveyPointEntity.RequestArg arg = (SurveyPointEntity.RequestArg) param;
        SurveyPointEntity.Result result = new SurveyPointEntity.Result();

        // 项目部信息获取失败时仍然加载勘测点，只记下错误信息
        RestInvoker.RestResult deptRes = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getDeptInfo", String.class), arg.deptId);
        // A successful reply with an empty body is handled like a failure, so deptInfo stays null
        // and the error text is recorded.
        if (deptRes.isSucc && deptRes.result != null) {
            result.deptInfo = (DeptInfoEntity.DeptInfo) deptRes.result;
        } else {
            result.getDeptErrorMsg = deptRes.getErrMsg();
        }

        RestInvoker.RestResult pointRes = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getPoints", arg), arg);
        result.fill(pointRes);
        // On success, an empty body is replaced by an empty Data, so responseResult.items is never
        // null then; on failure, responseResult stays null.
        if (result.isSucc) {
            result.responseResult = pointRes.result != null ? (SurveyPointEntity.Data) pointRes.result
                    : new SurveyPointEntity.Data();
        }
        return result;
    }

    public interface Rest {
        @GET("rs/survey/dept/{deptId}")
        Call<DeptInfoEntity.DeptInfo> getDeptInfo(@Path("deptId") String deptId);

        @POST("rs/survey/points")
        Call<SurveyPointEntity.Data> getPoints(@Body SurveyPointEntity.RequestArg arg);
    }
}
