/*
 * Unwraps the request from its param, posts it to the LBBV server through
 * LbRestMethodProxy.callMethod and hands the raw outcome to the event with fill. Only when the
 * call succeeds and the body carries a day list does it pick one cache key and write each listed
 * day's count into the PatrolCountCache singleton, so a failed or empty response leaves earlier
 * counts in place. The event is returned in every case.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.cache.PatrolCountCache;
import com.selroria.bimview4phone.events.GetPatrolTaskProgressEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Task counts per day of a date range, for the calendar's hint dots. The counts are kept in
 * PatrolCountCache under the project (type 105 group) or else the department.
 */
public class GetDeptPatrolTaskProgressJob extends ParamJob {

    public GetDeptPatrolTaskProgressJob(PatrolEntity.GetDeptPatrolTaskProgressParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        // The param must be a GetDeptPatrolTaskProgressParam; its arg is both the request body and
        // the source of the cache key.
        PatrolEntity.GetDeptPatrolTaskProgressArg progressArg = ((PatrolEntity.GetDeptPatrolTaskProgressParam) arg).arg;
        GetPatrolTaskProgressEvent event = new GetPatrolTaskProgressEvent();
        RestInvoker.RestResult rest = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getProgress", progressArg), progressArg);
        event.fill(rest);
        if (rest.isSucc) {
            event.result = (GetPatrolTaskProgressEvent.RsTaskDayVO) rest.result;
            if (event.result != null && event.result.rsPointDayDoneInfo != null) {
                // The key starts as the department id and is replaced by the first type 105 group
                // with a non-empty key, parsed as an Integer; for groups [type 3 key "8", type 105
                // key "42"] the counts go under 42.
                Object key = progressArg.deptId;
                if (progressArg.groups != null) {
                    for (Common.DynamicGroupParam group : progressArg.groups) {
                        if (group.type == 105 && group.value != null && group.value.key != null && !group.value.key.isEmpty()) {
                            // A key that is not a decimal int makes parseInt throw
                            // NumberFormatException, which leaves doExecute before any count is
                            // cached.
                            key = Integer.parseInt(group.value.key);
                            // Only the first matching group counts; later type 105 groups are not
                            // looked at.
                            break;
                        }
                    }
                }
                for (GetPatrolTaskProgressEvent.RsPointDayDoneInfoVO day : event.result.rsPointDayDoneInfo) {
                    PatrolCountCache.getInstance().putDayCount(key, day.dateMills, day.rsTaskDayCount);
                }
            }
        }
        return event;
    }

    public interface Rest {
        @ServerName("LBBV")
        @POST("rs/bvm/routinginspectiontask/dept/progress")
        Call<GetPatrolTaskProgressEvent.RsTaskDayVO> getProgress(@Body PatrolEntity.GetDeptPatrolTaskProgressArg arg) throws Exception;
    }
}
