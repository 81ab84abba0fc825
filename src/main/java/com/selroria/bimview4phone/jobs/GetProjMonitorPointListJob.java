/*
 * GETs the monitor points of one ppid. The static getProjMonitorPointList runs the request on the
 * calling thread and builds the result, and doExecute only delegates to it with the constructor's
 * Integer ppid.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CameraMonitorEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Loads the camera monitor points placed in a project's model.
 */
public class GetProjMonitorPointListJob extends ParamJob {
    public GetProjMonitorPointListJob(Integer ppid) {
        super(ppid);
    }

    public interface Api {
        @GET("rs/bvm/monitor/points/{ppid}")
        Call<List<CameraMonitorEntity.MonitorPointInfo>> getPoints(@Path("ppid") Integer ppid) throws Exception;
    }

    /**
     * fill always gets the raw outcome; monitorPointInfoList is set by an unchecked cast only when
     * the call succeeds, so a failed call returns a result without it.
     */
    public static CameraMonitorEntity.GetProjMonitorPointListResult getProjMonitorPointList(Integer ppid) {
        CameraMonitorEntity.GetProjMonitorPointListResult res = new CameraMonitorEntity.GetProjMonitorPointListResult();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "getPoints", Integer.class), ppid);
        res.fill(result);
        if (result.isSucc) {
            res.monitorPointInfoList = (List<CameraMonitorEntity.MonitorPointInfo>) result.result;
        }
        return res;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return getProjMonitorPointList((Integer) param);
    }
}
