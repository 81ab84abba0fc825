package com.selroria.libmodulebridge.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libmodulebridge.events.GetDeptDetailEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Loads the details of one department (项目部); the argument is a GetDeptDetailEvent.Arg and the
 * result is posted as GetDeptDetailEvent, whose result is null when the server knows no details.
 */
public class GetDeptDetailJob extends ParamJob {

    public GetDeptDetailJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        GetDeptDetailEvent.Arg arg = (GetDeptDetailEvent.Arg) param;
        GetDeptDetailEvent event = new GetDeptDetailEvent();
        RestInvoker.RestResult rest = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getDeptDetail", String.class), arg.deptId);
        event.fill(rest);
        if (rest.isSucc) {
            event.result = (GetDeptDetailEvent.DeptDetails) rest.result;
        }
        return event;
    }

    public interface Rest {
        @ServerName("LBBV")
        @GET("rs/bvm/projectinfo/deptDetail/{deptId}")
        Call<GetDeptDetailEvent.DeptDetails> getDeptDetail(@Path("deptId") String deptId) throws Exception;
    }
}
