/*
 * Requests one page of approvals for the list type and paging held in a ProcessListParam by
 * posting it to approval/form/list. It returns a GetProcessListResult that carries the page only
 * on success.
 */
package com.selroria.libco.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * One page of approvals of a list type (processType: 1 mine, 2 to handle, 3 handled, 4 copied to me).
 */
public class GetProcessListJob extends ParamJob {
    public GetProcessListJob(ProcessEntity.ProcessListParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.GetProcessListResult result = new ProcessEntity.GetProcessListResult();
        // processType is copied before the call, so even a failed result says which list it was
        // for. A handler of this result type can use it to tell apart replies for different lists.
        result.processType = ((ProcessEntity.ProcessListParam) param).processType;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getProcessList", ProcessEntity.ProcessListParam.class), param);
        result.fill(restResult);
        if (restResult.isSucc) {
            result.processListEntity = (ProcessEntity.ProcessListEntity) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @POST("approval/form/list")
        Call<ProcessEntity.ProcessListEntity> getProcessList(@Body ProcessEntity.ProcessListParam param) throws Exception;
    }
}
