/*
 * Fetches the progress map's filter groups with a parameterless GET and wraps them in a result
 * object. The result is filled from the REST result first, and the group list is copied over only
 * when isSucc is true after that.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 进度地图的筛选条件（状态、规模、进度）
 */
public class GetProgressMapFilterConditionJob extends ParamJob {

    public GetProgressMapFilterConditionJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProgressEntity.GetProgressMapFilterConditionResult result = new ProgressEntity.GetProgressMapFilterConditionResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getFilterCondition", null));
        result.fill(restResult);
        if (result.isSucc) {
            // The cast is unchecked: the element type is taken on trust from the return type
            // declared on Rest.getFilterCondition.
            result.filterGroupList = (List<ProgressEntity.FilterGroupListItem>) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @GET("rs/bvm/progress/map/filterCondition")
        Call<List<ProgressEntity.FilterGroupListItem>> getFilterCondition();
    }
}
