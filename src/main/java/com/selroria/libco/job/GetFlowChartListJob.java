/*
 * Fetches the ordered flow nodes of one approval with a GET whose path carries the serial number
 * given to the constructor, and returns them in a GetFlowChartResult; chartList is set only on
 * success.
 */
package com.selroria.libco.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The flow nodes of an approval, by its serial number, in order.
 */
public class GetFlowChartListJob extends ParamJob {
    public GetFlowChartListJob(String param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProcessEntity.GetFlowChartResult result = new ProcessEntity.GetFlowChartResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMLCenterMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getFlowChart", String.class), param);
        result.fill(restResult);
        if (restResult.isSucc) {
            result.chartList = (List<ProcessEntity.FlowChartNode>) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBprocess")
        @GET("approval/form/{serialNum}/flowchart")
        Call<List<ProcessEntity.FlowChartNode>> getFlowChart(@Path("serialNum") String serialNum) throws Exception;
    }
}
