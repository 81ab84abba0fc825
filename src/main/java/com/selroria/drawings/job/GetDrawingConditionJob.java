/*
 * Fetches the drawing filter groups for a department as the filter step of FilterConditionJob. The
 * argument is cast to GetDrawingFilterConditionParam and posted whole through Rest. On success the
 * returned DynamicGroup list and the request's deptId are both stored on a FilterResult, so a
 * receiver can tell which department the groups belong to.
 */
package com.selroria.drawings.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common.DynamicGroup;
import com.selroria.mylubancommon.events.FilterConditionEvent.FilterResult;
import com.selroria.mylubancommon.events.FilterConditionEvent.GetDrawingFilterConditionParam;
import com.selroria.mylubancommon.jobs.FilterConditionJob;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetDrawingConditionJob extends FilterConditionJob {
    public GetDrawingConditionJob(final Object lParam) {
        super(lParam);
    }

    @Override
    protected FilterResult filter(final Object arg) throws Throwable {
        final FilterResult event = new FilterResult();
        final GetDrawingFilterConditionParam param = (GetDrawingFilterConditionParam)arg;
        final RestInvoker.RestResult result = LbRestMethodProxy.callMethod(Rest.class,
            RestInvoker.getMethodEx(Rest.class, "getDrawingCondition", GetDrawingFilterConditionParam.class), param
        );
        event.fill(result);
        // Success is read from the raw result rather than from the filled event; on failure
        // dynamicGroups and depId keep the values a new FilterResult starts with.
        if (result.isSucc) {
            event.dynamicGroups = (List<DynamicGroup>)result.result;
            event.depId = param.deptId;
        }
        return event;
    }

    public interface Rest {
        @POST("rs/pds/docinfos/drawingCondition")
        Call<List<DynamicGroup>> getDrawingCondition(@Body GetDrawingFilterConditionParam param) throws Exception;
    }
}
