/*
 * Fetches a patrol point's details and task list by POSTing an RsPointParam. The logic sits in the
 * static fetchPatrolDetail, which can be called without creating a job. loadPatrolDetail only
 * casts the job parameter and delegates to it.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 获取巡检点详情
 */
public class GetPatrolDetailJob extends ParamJob {

  protected PatrolEntity.GetPatrolDetailResult loadPatrolDetail(Object param) throws Throwable {
    PatrolEntity.RsPointParam rsPointParam = (PatrolEntity.RsPointParam) param;
    return fetchPatrolDetail(rsPointParam);
  }

  public static PatrolEntity.GetPatrolDetailResult fetchPatrolDetail(
      PatrolEntity.RsPointParam rsPointParam) {
    PatrolEntity.GetPatrolDetailResult result = new PatrolEntity.GetPatrolDetailResult();
    RestInvoker.RestResult rest = new RestInvoker.RestResult();
    // The request is sent only when proxyId is set. Otherwise the freshly constructed RestResult
    // goes to fill as is, and rsPointVO is assigned only if that object's isSucc is true.
    if (rsPointParam.proxyId != null) {
      rest = LbRestMethodProxy.callMethod(GetPatrolDetail.class,
          RestInvoker.getMethod(GetPatrolDetail.class, "getInfoAndTaskListOfRsPoint",
              rsPointParam), rsPointParam);
    }

    result.fill(rest);
    if (rest.isSucc) {
      result.rsPointVO = (PatrolEntity.RsPointVO) rest.result;
    }
    return result;
  }

  @Override protected Object doExecute(Object param) throws Throwable {
    return loadPatrolDetail(param);
  }

  public GetPatrolDetailJob(Object param) {
    super(param);
  }

  /**
   * fetchPatrolDetail looks up getInfoAndTaskListOfRsPoint by name. The two GET endpoints instead
   * take a point id or a task-point proxy id as a path segment.
   */
  public interface GetPatrolDetail {

    /**
     * 根据巡检点id获取巡检点详细信息
     */
    @ServerName("LBBV")
    @GET("rs/bvm/routinginspectionpoint/rspoint/{id}")
    Call<PatrolEntity.RsPointVO> getRsPointByRsTaskPointId(@Path("id") String rsPointId)
        throws Exception;

    /**
     * 根据任务点的代理id获取任务点详细信息
     */
    @ServerName("LBBV")
    @GET("rs/bvm/routinginspectionpoint/rstaskpoint/proxyid/{proxyId}")
    Call<PatrolEntity.RsPointVO> getRsPointByRsTaskPointProxyId(
        @Path("proxyId") String rsPointProxyId) throws Exception;

    /**
     * 获取巡检点详细信息
     */
    @ServerName("LBBV")
    @POST("rs/bvm/routinginspectionpoint/listRsTasksOfRsPoint")
    Call<PatrolEntity.RsPointVO> getInfoAndTaskListOfRsPoint(
        @Body PatrolEntity.RsPointParam rsPointParam) throws Exception;
  }
}
