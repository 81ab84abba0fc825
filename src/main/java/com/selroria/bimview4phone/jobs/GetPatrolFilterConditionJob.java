/*
 * Supplies the patrol filter conditions for FilterConditionJob. Inside a project it builds one
 * fixed group locally, with no network call. Otherwise it GETs the groups for the department and,
 * on success, saves the result in FilterCache under ModuleType.PATROL. depId is set from deptId in
 * the local path, and in the remote path only on success.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.cache.FilterCache;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.jobs.FilterConditionJob;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 获取项目巡检的条件列表
 */

public class GetPatrolFilterConditionJob extends FilterConditionJob {

  public GetPatrolFilterConditionJob(FilterConditionEvent.PatrolFilterParam param) {
    super(param);
  }

  @Override protected FilterConditionEvent.FilterResult filter(Object param) throws Throwable {
    FilterConditionEvent.FilterResult result = new FilterConditionEvent.FilterResult();
    FilterConditionEvent.PatrolFilterParam filterParam = (FilterConditionEvent.PatrolFilterParam) param;
    // The locally built result is marked successful directly and is never written to FilterCache.
    if (filterParam.isProj) {
      //项目中使用默认的筛选条件
      List<Common.DynamicGroup> dynamicGroups = new ArrayList<>();
      final Common.DynamicGroup projGroup = new Common.DynamicGroup();
      projGroup.type = 1104;//巡检
      projGroup.name = "巡检点查看";

      // The list order sets the order of the options: the item named 与我相关 comes before the one
      // keyed all.
      List<Common.DynamicItem> itemList = new ArrayList<>();
      final Common.DynamicItem dynamicItem0 = new Common.DynamicItem();
      dynamicItem0.key = "";
      dynamicItem0.name = "与我相关";
      final Common.DynamicItem dynamicItem1 = new Common.DynamicItem();
      dynamicItem1.key = "all";
      dynamicItem1.name = "全部";
      itemList.add(dynamicItem0);
      itemList.add(dynamicItem1);

      projGroup.list = itemList;
      dynamicGroups.add(projGroup);
      result.dynamicGroups = dynamicGroups;
      result.depId = filterParam.deptId;
      result.isSucc = true;
    } else {
      // deptId is the only path argument. getMethod locates the interface method by its name and
      // its String parameter type.
      RestInvoker.RestResult rest =
          LbRestMethodProxy.callMethod(GetPatrolFilterCondition.class,
              RestInvoker.getMethod(GetPatrolFilterCondition.class, "getPatrolFilterCondition",
                  String.class), filterParam.deptId);

      result.fill(rest);
      if (rest.isSucc) {
        // Only a successful response is saved, so a failed request leaves the cache untouched by
        // this call.
        result.dynamicGroups = (List<Common.DynamicGroup>) rest.result;
        result.depId = filterParam.deptId;
        FilterCache.getInstance().saveResult(result, ModuleType.PATROL);
      }
    }
    return result;
  }

  public interface GetPatrolFilterCondition {
    //获取巡检的动态属性列表
    @GET("rs/bvm/routinginspectiontask/routindinspectioncondition/{deptId}")
    Call<List<Common.DynamicGroup>> getPatrolFilterCondition(@Path("deptId") String deptId)
        throws Exception;
  }
}
