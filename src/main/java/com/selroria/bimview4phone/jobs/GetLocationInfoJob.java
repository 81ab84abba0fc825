/*
 * Fetches co-bind data by sending a CoBindQuery as the POST body to the endpoint declared in
 * GetLocationInfo. doExecute passes the job parameter to getCoBindInfo, which returns the server's
 * CoBindResult on success or an empty CoBindResult otherwise.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetLocationInfoEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetLocationInfoJob extends ParamJob {
  
  protected GetLocationInfoEvent.CoBindResult getCoBindInfo(Object param) throws Throwable {
    GetLocationInfoEvent.CoBindResult result = new GetLocationInfoEvent.CoBindResult();
    Class clazz = GetLocationInfo.class;
    GetLocationInfoEvent.CoBindQuery query = (GetLocationInfoEvent.CoBindQuery) param;
    RestInvoker.RestResult rest =
        LbRestMethodProxy.callMethodV2(clazz, RestInvoker.getMethod(clazz, "getCoBindList",
            query), query);

    // On success the server's object replaces the blank result. On failure the blank one is kept,
    // so the caller still gets a non-null result.
    if (rest.isSucc) {
      result = (GetLocationInfoEvent.CoBindResult) rest.result;
    }

    // fill runs after the swap, so the REST outcome is recorded on whichever object is returned.
    result.fill(rest);
    return result;
  }

  @Override protected Object doExecute(Object param) throws Throwable {
    return getCoBindInfo(param);
  }

  public GetLocationInfoJob(Object param) {
    super(param);
  }

  public interface GetLocationInfo {
    @ServerName("bimco")
    @POST("rs/co/coBind")
    Call<GetLocationInfoEvent.CoBindResult> getCoBindList(
        @Body GetLocationInfoEvent.CoBindQuery param) throws Exception;

  }
}
