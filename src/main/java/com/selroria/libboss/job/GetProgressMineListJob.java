/*
 * Posts the job's GetProgressMineListParam as the request body and returns the resulting progress
 * photo list. doExecute passes the parameter to queryProgressMineList, which resolves the
 * interface method by name and parameter class and copies the list onto the result only when the
 * call succeeds.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.libboss.events.ProgressEntity.GetProgressMineListParam;
import com.selroria.libboss.events.ProgressEntity.GetProgressMineListResult;
import com.selroria.libboss.events.ProgressEntity.ProgressMineInfo;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetProgressMineListJob extends ParamJob {

    public GetProgressMineListJob(GetProgressMineListParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return queryProgressMineList(param);
    }

    protected GetProgressMineListResult queryProgressMineList(Object param) throws Throwable {
        GetProgressMineListParam p = (GetProgressMineListParam) param;
        GetProgressMineListResult result = new GetProgressMineListResult();
        RestInvoker.RestResult restResult;
        // The method is found by name plus p.getClass(), so both must match the interface method's
        // declaration.
        restResult = LbRestMethodProxy.callMethodV2(GetProgressMineList.class, RestInvoker.getMethodEx(GetProgressMineList.class, "getProgressMineList", p.getClass()), p);
        result.fill(restResult);
        if (restResult.isSucc) {
            // The cast throws ClassCastException if the deserialized list is not an ArrayList; on
            // failure the list field is left untouched.
            result.list = (ArrayList<ProgressMineInfo>) restResult.result;
        }
        return result;
    }

    public interface GetProgressMineList {
        @POST("rs/bvm/progress/photo/myProgressPhotoList")
        Call<List<ProgressMineInfo>> getProgressMineList(@Body GetProgressMineListParam param) throws Exception;
    }

}
