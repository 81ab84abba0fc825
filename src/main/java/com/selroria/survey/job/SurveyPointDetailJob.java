/*
 * Fetches one survey point's details with a GET that carries the id in its path. It copies the
 * REST status into a new result and attaches the parsed reply only on success.
 */
package com.selroria.survey.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.survey.events.SurveyPointDetailEntity;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 获取勘测点详情
 */
public class SurveyPointDetailJob extends ParamJob<SurveyPointDetailEntity.Result> {

    public SurveyPointDetailJob(SurveyPointDetailEntity.RequestArg arg) {
        super(arg);
    }

    @Override
    protected SurveyPointDetailEntity.Result doExecute(Object param) throws Throwable {
        SurveyPointDetailEntity.RequestArg arg = (SurveyPointDetailEntity.RequestArg) param;
        RestInvoker.RestResult res = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getDetail", String.class), arg.id);
        SurveyPointDetailEntity.Result result = new SurveyPointDetailEntity.Result();
        result.fill(res);
        // A successful but empty reply is not replaced, so responseData can be null even when
        // isSucc is true.
        if (result.isSucc) {
            result.responseData = (SurveyPointDetailEntity.ResponseData) res.result;
        }
        return result;
    }

    public interface Rest {
        @GET("rs/survey/point/{id}")
        Call<SurveyPointDetailEntity.ResponseData> getDetail(@Path("id") String id);
    }
}
