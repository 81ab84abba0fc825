/*
 * Posts a ProcessCcUserListParam to the LBprocess approval/form/ccUsers endpoint and wraps the
 * reply in a ProcessCcUserListResult. userList is assigned only when the call succeeds; otherwise
 * it stays as the result class left it.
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
 * The people an approval can be copied to, grouped by role.
 */
public class GetCcUserListJob extends ParamJob {
    public GetCcUserListJob(ProcessEntity.ProcessCcUserListParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.ProcessCcUserListResult result = new ProcessEntity.ProcessCcUserListResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getCcUserList", ProcessEntity.ProcessCcUserListParam.class), param);
        result.fill(restResult);
        if (restResult.isSucc) {
            // Unchecked cast: the list type is taken on trust from the Retrofit declaration below,
            // so an element of another type would only fail when it is read.
            result.userList = (ArrayList<ProcessEntity.ProcessCcUser>) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @POST("approval/form/ccUsers")
        Call<ArrayList<ProcessEntity.ProcessCcUser>> getCcUserList(@Body ProcessEntity.ProcessCcUserListParam param) throws Exception;
    }
}
