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
 * The approval priorities. With refresh false the cached list in CoConfig is used when it has
 * any; otherwise they are fetched and cached.
 */
public class GetProcessPriorityJob extends ParamJob {
    public GetProcessPriorityJob(boolean refresh) {
        super(refresh);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.GetProcessPriorityResult result = new ProcessEntity.GetProcessPriorityResult();
        if (!(Boolean) param && !CoConfig.INSTANCE.priorityList.isEmpty()) {
            result.isSucc = true;
        } else {
            result.fill(loadPriorities());
        }
        result.priorityList.addAll(CoConfig.INSTANCE.priorityList);
        return result;
    }

    /**
     * Fetches the priorities into CoConfig; the cache is left as it was when the call fails.
     */
    static RestInvoker.RestResult loadPriorities() {
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "getPriorityList"));
        if (restResult.isSucc && restResult.result != null) {
            CoConfig.INSTANCE.priorityList.clear();
            CoConfig.INSTANCE.priorityList.addAll((List<ProcessEntity.ProcessPriority>) restResult.result);
        }
        return restResult;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @GET("approval/priority/list")
        Call<List<ProcessEntity.ProcessPriority>> getPriorityList() throws Exception;
    }
}
