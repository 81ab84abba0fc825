/*
 * Queries patrol logs by POSTing a QueryRsLogParam and returns the list in a
 * GetPatrolLogListResult. The work sits in the static fetchPatrolLogList, which can be called
 * without creating a job. loadPatrolLogList only casts the job parameter and delegates.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 获取巡检日志列表
 */
public class GetPatrolLogListJob extends ParamJob {

  protected PatrolEntity.GetPatrolLogListResult loadPatrolLogList(Object param) throws Throwable {
    // A parameter of any other type fails this cast with ClassCastException.
    PatrolEntity.QueryRsLogParam queryRsLogParam = (PatrolEntity.QueryRsLogParam) param;
    return fetchPatrolLogList(queryRsLogParam);
  }

  public static PatrolEntity.GetPatrolLogListResult fetchPatrolLogList(
      PatrolEntity.QueryRsLogParam queryRsLogParam) {
    PatrolEntity.GetPatrolLogListResult result = new PatrolEntity.GetPatrolLogListResult();
    RestInvoker.RestResult rest = LbRestMethodProxy.callMethod(GetPatrolLogList.class,
        RestInvoker.getMethod(GetPatrolLogList.class, "listRsLog", queryRsLogParam),
        queryRsLogParam);

    result.fill(rest);
    // rsLogVOs is assigned only on success, so callers must expect it to be unset after a failed
    // query.
    if (rest.isSucc) {
      result.rsLogVOs = (List<PatrolEntity.RsLogVO>) rest.result;
    }
    return result;
  }

  @Override protected Object doExecute(Object param) throws Throwable {
    return loadPatrolLogList(param);
  }

  public GetPatrolLogListJob(Object param) {
    super(param);
  }

  public interface GetPatrolLogList {
    /**
     * The whole query object is sent as the request body.
     */
    @ServerName("LBBV")
    @POST("rs/bvm/routinginspectionlog/listrslog")
    Call<List<PatrolEntity.RsLogVO>> listRsLog(@Body PatrolEntity.QueryRsLogParam param)
        throws Exception;
  }
}
