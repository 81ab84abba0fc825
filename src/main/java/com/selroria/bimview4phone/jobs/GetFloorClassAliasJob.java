/*
 * GETs the alias node list for one ppid and returns it in a LabelListRes whose labelList is set
 * only when the call succeeds.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Loads the project's floor and component class aliases as a tree (floors, their classes).
 */
public class GetFloorClassAliasJob extends ParamJob {
    /**
     * The int ppid is boxed into the job's parameter, which doExecute passes unchanged to match
     * the Integer.class used in the lookup.
     */
    public GetFloorClassAliasJob(int ppid) {
        super(ppid);
    }

    public interface Api {
        @GET("rs/bvm/projectinfo/floorClassAlias/{ppid}")
        Call<List<ProLabelEvent.Node>> getAliases(@Path("ppid") Integer ppid) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProLabelEvent.LabelListRes res = new ProLabelEvent.LabelListRes();
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "getAliases", Integer.class), param);
        // fill is given the raw result before the success check, so a failed call still yields a
        // LabelListRes, just without labelList.
        res.fill(result);
        if (result.isSucc) {
            res.labelList = (List<ProLabelEvent.Node>) result.result;
        }
        return res;
    }
}
