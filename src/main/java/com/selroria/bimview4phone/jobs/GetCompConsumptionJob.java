/*
 * Fetches component consumption lists from the LBBV server, choosing the endpoint by the runtime
 * type of the argument. A SearchCompRequestArg is posted to multilevelcountconsumption, and a
 * ModelCompRequestArg to multicompcountconsumption. Any other argument takes the search path. On
 * success, the returned CompConsumptionBean list is placed on a GetMultiCompConsumptionEvent.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetMultiCompConsumptionEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 获取多构件消耗量列表
 */
public class GetCompConsumptionJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getCompConsumption(arg);
    }

    public GetCompConsumptionJob(Object arg) {
        super(arg);
    }

    protected GetMultiCompConsumptionEvent getCompConsumption(Object arg) throws Throwable {
        GetMultiCompConsumptionEvent result = new GetMultiCompConsumptionEvent();

        // restResult is assigned in each branch of the chain below before fill reads it.
        RestInvoker.RestResult restResult = null;
        // Each lookup names the interface and the parameter class that match the argument's type,
        // so the request body and endpoint always agree.
        if (arg instanceof GetMultiCompConsumptionEvent.SearchCompRequestArg) {
            restResult = LbRestMethodProxy.callMethod(SearchEnterRest.class,
                    RestInvoker.getMethod(SearchEnterRest.class, "getCompConsumptionList",
                            GetMultiCompConsumptionEvent.SearchCompRequestArg.class),
                    (GetMultiCompConsumptionEvent.SearchCompRequestArg) arg);
        } else if (arg instanceof GetMultiCompConsumptionEvent.ModelCompRequestArg) {
            restResult = LbRestMethodProxy.callMethod(ModelEnterRest.class,
                    RestInvoker.getMethod(ModelEnterRest.class, "getCompConsumptionList",
                            GetMultiCompConsumptionEvent.ModelCompRequestArg.class),
                    (GetMultiCompConsumptionEvent.ModelCompRequestArg) arg);
        } else {
            //默认使用SearchEnterRest接口
            restResult = LbRestMethodProxy.callMethod(SearchEnterRest.class,
                    RestInvoker.getMethod(SearchEnterRest.class, "getCompConsumptionList",
                            GetMultiCompConsumptionEvent.SearchCompRequestArg.class),
                    (GetMultiCompConsumptionEvent.SearchCompRequestArg) arg);
        }

        result.fill(restResult);
        // The list is assigned only when the result reports success after fill; the cast relies on
        // the body having been parsed as the interfaces' declared List type.
        if (result.isSucc) {
            result.compConsumptionList = (List<GetMultiCompConsumptionEvent.CompConsumptionBean>) restResult.result;
        }
        return result;
    }

    /**
     * Both interfaces target the LBBV server and post the request arg as the body; only the path
     * and the body type differ.
     */
    public static interface SearchEnterRest {
        @ServerName("LBBV")
        @POST("rs/bvm/consumption/multilevelcountconsumption")
        public Call<List<GetMultiCompConsumptionEvent.CompConsumptionBean>>
        getCompConsumptionList(@Body GetMultiCompConsumptionEvent.SearchCompRequestArg searchCompRequestArg)
                throws Exception;
    }

    public static interface ModelEnterRest {
        @ServerName("LBBV")
        @POST("rs/bvm/consumption/multicompcountconsumption")
        public Call<List<GetMultiCompConsumptionEvent.CompConsumptionBean>>
        getCompConsumptionList(@Body GetMultiCompConsumptionEvent.ModelCompRequestArg modelCompRequestArg)
                throws Exception;
    }
}
