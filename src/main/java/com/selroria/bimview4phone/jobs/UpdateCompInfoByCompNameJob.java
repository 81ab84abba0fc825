/*
 * Posts updated detail information for components found by name. The job takes an Arg, sends only
 * its param field as the request body, and reports the REST outcome through Res.fill.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.UpdateCompInfoByCompNameEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class UpdateCompInfoByCompNameJob extends ParamJob {
    @Override protected Object doExecute(Object o) throws Throwable {
        return updateCompInfoByCompName(o);
    }

    public interface UpdateCompInfoByCompName {
        @POST("rs/bvm/compnameSearch/updateCompDetailInfo") Call<ResponseBody> updateCompDetailInfoByCompname(@Body UpdateCompInfoByCompNameEvent.CompDetailUpdateParam compDetailUpdateParam) throws Exception;
    }
    
    public UpdateCompInfoByCompNameJob(UpdateCompInfoByCompNameEvent.Arg o) {
        super(o);
    }

    /**
     * The input must be an UpdateCompInfoByCompNameEvent.Arg with param set. Nothing else from Arg
     * reaches the server, and Res carries only what fill copies from the REST result.
     */
    protected UpdateCompInfoByCompNameEvent.Res updateCompInfoByCompName(Object o) throws Throwable {
        UpdateCompInfoByCompNameEvent.Arg uArg = (UpdateCompInfoByCompNameEvent.Arg)o;
        UpdateCompInfoByCompNameEvent.Res res = new UpdateCompInfoByCompNameEvent.Res();
        res.fill(LbRestMethodProxy.callMethodV2(UpdateCompInfoByCompName.class,
                RestInvoker.getMethod(UpdateCompInfoByCompName.class, "updateCompDetailInfoByCompname", uArg.param), uArg.param));
        return res;
    }
}
