/*
 * Sends a batch of collaboration location updates to the service named by @ServerName("bimco") and
 * reports the outcome as an EditDwgCoPosLocaResult. The argument is cast to EditDwgCoPosLocaParam,
 * and only its coLocationInfos list goes over the wire. The isHint and isExitPage flags are copied
 * onto the result unchanged for whoever handles it.
 */
package com.selroria.drawings.job;

import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.CoLocationInfo;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.EditDwgCoPosLocaParam;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent.EditDwgCoPosLocaResult;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class EditDwgCoPosLocationJob extends ParamJob {
    public EditDwgCoPosLocationJob(Object args) {
        super(args);
    }

    @Override
    protected Object doExecute(Object args) throws Throwable {
        return editCoPosLocation(args);
    }

    protected EditDwgCoPosLocaResult editCoPosLocation(final Object args) throws Throwable {
        final EditDwgCoPosLocaResult event = new EditDwgCoPosLocaResult();
        final EditDwgCoPosLocaParam param = (EditDwgCoPosLocaParam)args;
        // The Rest method is looked up by name and the List parameter type to match
        // updateLocation's signature; the response body is not read further here.
        event.fill(LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethodEx(Rest.class, "updateLocation", List.class), param.coLocationInfos));
        event.isHint = param.isHint;
        event.isExitPage = param.isExitPage;
        if (event.isSucc) {

        }
        return event;
    }

    public interface Rest {
        @ServerName("bimco")
        @POST("rs/co/updatelocationbatch")
        Call<ResponseBody> updateLocation(@Body List<CoLocationInfo> arg) throws Exception;
    }
}
