/*
 * Returns the approval types, served from the shared CoConfig.INSTANCE.typeList cache when refresh
 * is false and the cache is non-empty. Otherwise they are fetched from approval/type/list and
 * written into that cache. Either way, the result's typeList is filled from the cache afterwards.
 */
package com.selroria.libco.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libco.config.CoConfig;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The approval types (templates). With refresh false the cached list in CoConfig is used when it
 * has any; otherwise they are fetched and cached.
 */
public class GetProcessTypeJob extends ParamJob {
    public GetProcessTypeJob(boolean refresh) {
        super(refresh);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.GetProcessTypeResult result = new ProcessEntity.GetProcessTypeResult();
        // Cache-hit example: refresh false with three cached types marks the result successful
        // without a request, then copies those three types.
        if (!(Boolean) param && !CoConfig.INSTANCE.typeList.isEmpty()) {
            result.isSucc = true;
        } else {
            RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                    RestInvoker.getMethodEx(Rest.class, "getTypeList"));
            result.fill(restResult);
            // On a failed call or a null payload the cache is left untouched, so the copy below
            // returns the old types while the result records the failure.
            if (restResult.isSucc && restResult.result != null) {
                CoConfig.INSTANCE.typeList.clear();
                CoConfig.INSTANCE.typeList.addAll((List<ProcessEntity.ProcessType>) restResult.result);
            }
        }
        result.typeList.addAll(CoConfig.INSTANCE.typeList);
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @GET("approval/type/list")
        Call<List<ProcessEntity.ProcessType>> getTypeList() throws Exception;
    }
}
