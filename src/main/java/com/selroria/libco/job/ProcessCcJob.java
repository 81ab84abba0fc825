/*
 * Posts a ProcessCcParam to approval/task/cc and returns a ProcessCcResult. On success,
 * leaveUserList holds the strings the server sent back for users who have left.
 */
package com.selroria.libco.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Copies the current task to users; the result names those who have left.
 */
public class ProcessCcJob extends ParamJob {
    public ProcessCcJob(ProcessEntity.ProcessCcParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.ProcessCcResult result = new ProcessEntity.ProcessCcResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "ccProcess", ProcessEntity.ProcessCcParam.class), param);
        result.fill(restResult);
        if (restResult.isSucc) {
            // A success with a null body leaves leaveUserList null, so readers should treat null
            // as nobody having left. The cast is unchecked, so a wrong element type fails only
            // when read.
            result.leaveUserList = (ArrayList<String>) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @POST("approval/task/cc")
        Call<ArrayList<String>> ccProcess(@Body ProcessEntity.ProcessCcParam param) throws Exception;
    }
}
