/*
 * Loads the flow nodes of the chosen approval type. Before reporting success it makes sure
 * CoConfig holds at least one priority, calling GetProcessPriorityJob.loadPriorities when the
 * cache is empty. A failure of either step becomes the result's outcome.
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
import retrofit2.http.Path;

/**
 * The template of an approval type: its flow nodes. The priorities are loaded too when none are
 * cached, since the create screen starts with the first one.
 */
public class InitProcessJob extends ParamJob {
    public InitProcessJob(ProcessEntity.ProcessType processType) {
        super(processType);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.InitProcessResult result = new ProcessEntity.InitProcessResult();
        result.processType = (ProcessEntity.ProcessType) param;
        // typeId is read from the parameter, so a null processType throws here before any request.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getNodeList", String.class), result.processType.typeId);
        // Cases: if the node call fails, priorities are not tried. If the nodes succeed but the
        // priority call fails, its failure replaces the outcome. If the priority call succeeds but
        // the cache is still empty, as with a null or empty payload, the node result is turned
        // into a failure that asks the user to contact the administrator.
        if (restResult.isSucc && CoConfig.INSTANCE.priorityList.isEmpty()) {
            RestInvoker.RestResult priorities = GetProcessPriorityJob.loadPriorities();
            if (!priorities.isSucc) {
                restResult = priorities;
            } else if (CoConfig.INSTANCE.priorityList.isEmpty()) {
                restResult.isSucc = false;
                restResult.errMsg = "未设置审批优先级，请联系管理员";
            }
        }
        result.fill(restResult);
        // nodeList is read from restResult only after a success, and in the priority-failure case
        // restResult is no longer the node reply.
        if (result.isSucc && restResult.result != null) {
            result.nodeList = (List<ProcessEntity.ProcessNode>) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @GET("approval/type/{typeId}/nodes")
        Call<List<ProcessEntity.ProcessNode>> getNodeList(@Path("typeId") String typeId) throws Exception;
    }
}
