/*
 * Fetches the rectification status list from the "bimco" server and keeps it in the shared
 * TroubleConfig singleton, which doExecute checks first so that repeated calls reuse it.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.config.TroubleConfig;
import com.selroria.bimview4phone.events.AddUpdateEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 问题整改状态列表
 */
public class GetRectifyStatusJob extends ParamJob {

    public GetRectifyStatusJob(Object arg) {
        super(arg);
    }

    /**
     * The statuses kept in TroubleConfig answer unless a refresh is asked for or none are kept yet.
     */
    @Override
    protected Object doExecute(Object arg) throws Throwable {
        AddUpdateEvent.RectifyStatusResult result = new AddUpdateEvent.RectifyStatusResult();
        TroubleConfig config = TroubleConfig.getInstance();
        // An empty kept list counts as none, so it is fetched again; the cast requires the
        // argument to be a RectifyStatusArg.
        if (!((AddUpdateEvent.RectifyStatusArg) arg).isRefresh && config.rectifyStatuses != null && !config.rectifyStatuses.isEmpty()) {
            result.isSucc = true;
            result.statuses = config.rectifyStatuses;
            return result;
        }
        // getRectifyStatus takes no parameters, so no argument is passed.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getRectifyStatus", null));
        // On failure the kept statuses are left as they were and result.statuses stays null.
        result.fill(restResult);
        if (restResult.isSucc) {
            result.statuses = (List<Common.DynamicItem>) restResult.result;
            // The result and the config share the same list object.
            config.rectifyStatuses = result.statuses;
        }
        return result;
    }

    public interface Rest {
        @ServerName("bimco")
        @GET("rs/co/rectifyStatus")
        Call<List<Common.DynamicItem>> getRectifyStatus() throws Exception;
    }
}
