/*
 * Fetches one patrol log by GET, using the job parameter directly as the id path segment, and
 * returns it in a GetPatrolLogDetailResult.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 巡检日志任务详情
 */

public class GetPatrolLogDetailJob extends ParamJob {

  protected PatrolEntity.GetPatrolLogDetailResult loadPatrolLogDetail(Object param)
      throws Throwable {
    PatrolEntity.GetPatrolLogDetailResult result = new PatrolEntity.GetPatrolLogDetailResult();
    // The parameter is not cast here. getMethod resolves getRsLogById from the parameter object
    // itself, and the endpoint declares a String id.
    RestInvoker.RestResult rest = LbRestMethodProxy.callMethod(GetPatrolLogDetail.class,
        RestInvoker.getMethod(GetPatrolLogDetail.class, "getRsLogById", param), param);
    result.fill(rest);
    // rsLogVO is set only on success, while fill records the outcome either way.
    if (rest.isSucc) {
      result.rsLogVO = (PatrolEntity.RsLogVO) rest.result;
    }
    return result;
  }

  @Override protected Object doExecute(Object param) throws Throwable {
    return loadPatrolLogDetail(param);
  }

  public GetPatrolLogDetailJob(Object param) {
    super(param);
  }

  public interface GetPatrolLogDetail {
    @ServerName("LBBV")
    @GET("rs/bvm/routinginspectionlog/rslog/{id}")
    Call<PatrolEntity.RsLogVO> getRsLogById(@Path("id") String id) throws Exception;
  }
}
