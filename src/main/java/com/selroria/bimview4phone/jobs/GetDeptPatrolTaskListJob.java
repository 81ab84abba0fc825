/*
 * Asks the dept rspoints endpoint for the patrol points of one day and returns them on a
 * GetPatrolTaskListEvent. The job param wraps the request body (arg), the day (date) and a today
 * flag that is sent as the today query parameter.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetPatrolTaskListEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 部门（或工程）某一天的巡检点任务列表
 */
public class GetDeptPatrolTaskListJob extends ParamJob {

    public GetDeptPatrolTaskListJob(PatrolEntity.GetDeptPatrolTaskListParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        PatrolEntity.GetDeptPatrolTaskListParam param = (PatrolEntity.GetDeptPatrolTaskListParam) arg;
        GetPatrolTaskListEvent event = new GetPatrolTaskListEvent();
        // The day is echoed so the screen can drop an answer for a day no longer selected.
        event.date = param.date;
        // Read from the inner arg, so param.arg must not be null; it is echoed back like the date.
        event.dateMillis = param.arg.dateMillis;
        // This job uses callMethod rather than callMethodV2, and getMethodEx picks listRsPoint by
        // its exact parameter types, the arg class and then Boolean.
        RestInvoker.RestResult rest = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "listRsPoint", PatrolEntity.GetDeptPatrolTaskListArg.class, Boolean.class),
                param.arg, param.isTodayTask);
        event.fill(rest);
        // result is set only when the call succeeds with a non-null body; otherwise it keeps its
        // default.
        if (rest.isSucc && rest.result != null) {
            event.result = (List<GetPatrolTaskListEvent.RsPointVO>) rest.result;
        }
        return event;
    }

    public interface Rest {
        @ServerName("LBBV")
        @POST("rs/bvm/routinginspectiontask/dept/rspoints")
        Call<List<GetPatrolTaskListEvent.RsPointVO>> listRsPoint(@Body PatrolEntity.GetDeptPatrolTaskListArg arg,
                                                               @Query("today") Boolean today) throws Exception;
    }
}
