/*
 * Fetches the approval locations tied to one drawing from the LBprocess service. The job takes a
 * GetDwgProcessListLocalParam and copies drawingId and drawingType into a separate
 * GetDwgProcessListParam, which forms the request body. The call goes through callMLCenterMethod
 * rather than the callMethod variants used by the other drawing jobs. isFirst stays on the local
 * param and is echoed onto the result.
 */
package com.selroria.drawings.job;

import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.DwgProcessInfo;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.GetDwgProcessListLocalParam;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.GetDwgProcessListParam;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.GetDwgProcessListResult;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetDwgProcessListJob extends ParamJob {
    public GetDwgProcessListJob(final GetDwgProcessListLocalParam arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(final Object arg) throws Throwable {
        return queryProcessList(arg);
    }

    protected GetDwgProcessListResult queryProcessList(final Object arg) {
        final GetDwgProcessListResult event = new GetDwgProcessListResult();
        final GetDwgProcessListLocalParam localParam = (GetDwgProcessListLocalParam)arg;
        // Only the two drawing fields are copied over, so isFirst is not part of the server body.
        final GetDwgProcessListParam param = new GetDwgProcessListParam();
        param.drawingId = localParam.drawingId;
        param.drawingType = localParam.drawingType;
        final RestInvoker.RestResult result = LbRestMethodProxy.callMLCenterMethod(GetDwgProcessList.class,
            RestInvoker.getMethod(GetDwgProcessList.class, "getDwgProcessList", param), param
        );
        event.fill(result);
        // isFirst is set whatever the outcome, so the receiver gets it even when the call failed.
        event.isFirst = localParam.isFirst;
        if (result.isSucc) {
            event.processInfoList = (List<DwgProcessInfo>)result.result;
        }
        return event;
    }

    public interface GetDwgProcessList {
        @ServerName("LBprocess")
        @POST("approval/common/listApprovalLocationByDrawing")
        Call<List<DwgProcessInfo>> getDwgProcessList(@Body GetDwgProcessListParam param) throws Exception;
    }
}
