/*
 * Posts the query param to the scc endpoint and returns the ProjectQuantityFsCpVO list it gets
 * inside a GetCompQualityResult. The scc method is found by name and argument through RestInvoker
 * and called with that same argument as the body.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.QualityEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Lists the finished components of one subclass in a date range, by part with count and the
 * date they were finished.
 */
public class GetCompQualityJob extends ParamJob {
    public GetCompQualityJob(QualityEntity.QuerySccCompleteInfoParam param) {
        super(param);
    }

    public interface Api {
        @POST("rs/bvm/quantity/scc")
        Call<List<QualityEntity.ProjectQuantityFsCpVO>> scc(@Body QualityEntity.QuerySccCompleteInfoParam param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        QualityEntity.GetCompQualityResult res = new QualityEntity.GetCompQualityResult();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class, RestInvoker.getMethod(Api.class, "scc", param), param);
        res.fill(result);
        // Only success is checked, so a successful call with an empty body leaves fsCpVOs null,
        // and callers must handle that as well as an empty list.
        if (result.isSucc) {
            res.fsCpVOs = (List<QualityEntity.ProjectQuantityFsCpVO>) result.result;
        }
        return res;
    }
}
