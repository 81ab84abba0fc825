/*
 * Revokes a user's department authorization. A DeleteUserDeptAuthParam supplies the enterprise,
 * department and user ids, which fill three path segments of a DELETE on the "LBBV" server sent
 * through LbRestMethodProxy.callMethodV2; the outcome lands in a DeleteUserDeptAuthResult.
 */
package com.selroria.libfriend.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libfriend.jobparam.EpOrgDeptListEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.lang.reflect.Method;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Path;

public class DeleteUserDeptAuthJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return runDeleteUserDeptAuth(arg);
    }

    protected EpOrgDeptListEntity.DeleteUserDeptAuthResult runDeleteUserDeptAuth(Object arg) throws Throwable {
        EpOrgDeptListEntity.DeleteUserDeptAuthResult response = new EpOrgDeptListEntity.DeleteUserDeptAuthResult();
        EpOrgDeptListEntity.DeleteUserDeptAuthParam param = (EpOrgDeptListEntity.DeleteUserDeptAuthParam) arg;

        Method method = RestInvoker.getMethodEx(Rest.class, "deleteUserDeptAuth",
                Integer.class, Integer.class, Integer.class
        );
        // epid, deptId and uid are passed by position, so they must stay in the same order as the
        // parameters of the Rest method.
        RestInvoker.RestResult responseBody = LbRestMethodProxy.callMethodV2(Rest.class, method,
                param.epid, param.deptId, param.uid);

        response.fill(responseBody);
        return response;
    }

    /**
     * The constructor is protected and hands null to ParamJob, so only this package or subclasses
     * can create the job.
     */
    protected DeleteUserDeptAuthJob() {
        super(null);
    }

    public interface Rest {
        @ServerName("LBBV")
        @DELETE("rs/bvm/projectinfo/deleteUserDeptAuth/{epid}/{deptId}/{uid}")
        Call<Object> deleteUserDeptAuth(
                @Path("epid") Integer epid,
                @Path("deptId") Integer deptId,
                @Path("uid") Integer uid
        ) throws Exception;
    }
}
