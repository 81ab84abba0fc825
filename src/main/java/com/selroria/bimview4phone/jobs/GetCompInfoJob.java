/*
 * Posts a CompInfoParamV2 to the comp info endpoint and hands the CompInfoV2 answer to
 * CompInfoHelper.buildCompInfoEntities together with the CompInfoLocalParam given at construction.
 * Only the request travels as the job parameter; the local param stays on the job and never
 * reaches the server.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.helper.CompInfoHelper;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.CompInfoEvent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Loads the attributes of one component (by floor and handle) and turns them into display
 * groups; custom attributes are left out in part mode.
 */
public class GetCompInfoJob extends ParamJob {
    /**
     * Options read only when the groups are built; they are not part of the request body.
     */
    private final CompInfoEvent.CompInfoLocalParam localParam;

    public GetCompInfoJob(CompInfoEvent.CompInfoParamV2 param, CompInfoEvent.CompInfoLocalParam localParam) {
        super(param);
        this.localParam = localParam;
    }

    public interface Api {
        @POST("rs/bvm/comp/compInfo")
        Call<CompInfoEvent.CompInfoV2> getCompInfo(@Body CompInfoEvent.CompInfoParamV2 param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        CompInfoEvent.CompInfoResult res = new CompInfoEvent.CompInfoResult();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "getCompInfo", param), param);
        res.fill(result);
        // uuid, attrTmplList and the built groups are set only when the call succeeded with a
        // non-null body; otherwise they keep their defaults.
        if (result.isSucc && result.result != null) {
            CompInfoEvent.CompInfoV2 info = (CompInfoEvent.CompInfoV2) result.result;
            res.uuid = info.uuid;
            res.attrTmplList = info.attrTmplList;
            res.result = CompInfoHelper.buildCompInfoEntities(info, localParam);
        }
        return res;
    }
}
