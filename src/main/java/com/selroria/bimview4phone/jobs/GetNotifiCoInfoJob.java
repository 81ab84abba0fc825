/*
 * Fetches collaborator information for one collaboration id by GET and wraps it in a
 * NotifiCoInfoRes. The job parameter is expected to be the id as a String.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.libmodulebridge.events.NotifiCoInfoEvent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class GetNotifiCoInfoJob extends ParamJob {
  
  protected NotifiCoInfoEvent.NotifiCoInfoRes loadCoInfo(Object param) throws Throwable {
    NotifiCoInfoEvent.NotifiCoInfoRes result = new NotifiCoInfoEvent.NotifiCoInfoRes();
  
    // A non-String parameter fails this cast with ClassCastException before any request is made.
    String coid = (String) param;
    Class clazz = Rest.class;
    RestInvoker.RestResult rest =
        LbRestMethodProxy.callMethod(clazz, RestInvoker.getMethod(clazz, "getCoCollaborator",
            coid), coid);
  
    // The id is copied into the result only on success, so a failed response carries neither
    // coInfo nor coid. fill is applied afterwards in either case.
    if (rest.isSucc) {
      result.coInfo = (NotifiCoInfoEvent.CoCollaborInfo) rest.result;
      result.coid = coid;
    }
  
    result.fill(rest);
    return result;
  }

  @Override protected Object doExecute(Object param) throws Throwable {
    return loadCoInfo(param);
  }

  public GetNotifiCoInfoJob(Object param) {
    super(param);
  }

  public interface Rest {
    @ServerName("bimco")
    @GET("rs/co/coCollaborator/{coid}")
    Call<NotifiCoInfoEvent.CoCollaborInfo> getCoCollaborator(@Path("coid") String param) throws Exception;
  }
}
