/*
 * Loads consumption details for several projects in one POST and prepares them for display. Each
 * item of every returned detail gets a fresh random id and a formatted quantity string. Each
 * detail also gets a ProjInfo, built from the projInfo passed to the constructor or from the
 * detail's own ppid and projName. projInfo comes only from the constructor and is read when the
 * job executes.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 获取多工程消耗详情job
 */
public class GetMultiConsumptionDetailJob extends ParamJob {

  /**
   * Optional project context. When it is null, every detail's ProjInfo is built from the detail
   * alone.
   */
  private CreateCollaborationEvent.ProjInfo projInfo;

  protected ConsumptionEntity.MultiConsumptionDetailResult loadMultiConsumptionDetail(Object param)
      throws Throwable {
    ConsumptionEntity.MultiConsumptionDetailResult result =
        new ConsumptionEntity.MultiConsumptionDetailResult();
    Class clazz = GetMultiConsumptionDetail.class;
    ConsumptionEntity.MultiConsumptionDetailParam detailParam =
        (ConsumptionEntity.MultiConsumptionDetailParam) param;
    RestInvoker.RestResult rest =
        LbRestMethodProxy.callMethod(clazz, RestInvoker.getMethod(clazz, "getMultiConsumptionDetail",
            detailParam), detailParam);

    result.fill(rest);
    if (rest.isSucc) {
      result.consumptionDetails = (ArrayList<ConsumptionEntity.ConsumptionDetail>) rest.result;
      // 为每个明细项生成随机的consumptionId
      ArrayList<ConsumptionEntity.ConsumptionCustomItem> consumptionItemList;
      if (result.consumptionDetails != null) {
        for (ConsumptionEntity.ConsumptionDetail detail : result.consumptionDetails) {
          consumptionItemList = detail.consumptionItemList;
          if (consumptionItemList != null) {
            for (ConsumptionEntity.ConsumptionCustomItem consumptionCustomItem : consumptionItemList) {
              // A new UUID is assigned on every load, so consumptionId values differ between
              // repeated fetches of the same data.
              consumptionCustomItem.consumptionId = UUID.randomUUID().toString();
              // The pattern has no grouping and allows up to eleven fraction digits, with trailing
              // zeros dropped. So 3.0 formats as "3" and 1234567.25 as "1234567.25".
              DecimalFormat df = new DecimalFormat("###################.###########");
              consumptionCustomItem.quantityStr = df.format(consumptionCustomItem.quantity);
            }
          }

          // When projInfo has a ppid, every detail shares that same instance. Without a ppid, each
          // detail gets its own ProjInfo that combines the given department with the detail's ppid
          // and projName.
          if (projInfo != null) {
            if (projInfo.ppid != null) {
              detail.projInfo = projInfo;
            } else {
              //用明细的ppid与projName补全工程信息
              detail.projInfo = new CreateCollaborationEvent.ProjInfo();
              detail.projInfo.deptId = projInfo.deptId;
              detail.projInfo.deptName = projInfo.deptName;
              detail.projInfo.ppid = detail.ppid;
              detail.projInfo.projName = detail.projName;
            }
          } else {
            // No context was given, so only the detail's own ppid and projName are filled in, and
            // the department fields stay unset.
            detail.projInfo = new CreateCollaborationEvent.ProjInfo();
            detail.projInfo.ppid = detail.ppid;
            detail.projInfo.projName = detail.projName;
          }
        }
      }
    }
    return result;
  }

  @Override protected Object doExecute(Object param) throws Throwable {
    return loadMultiConsumptionDetail(param);
  }

  /**
   * 获取多工程消耗详情job
   */
  public GetMultiConsumptionDetailJob(ConsumptionEntity.MultiConsumptionDetailParam param,
      CreateCollaborationEvent.ProjInfo info) {
    super(param);
    this.projInfo = info;
  }

  public interface GetMultiConsumptionDetail {

    @POST("rs/bvm/consumption/multiQueryConsumeDetail")
    Call<List<ConsumptionEntity.ConsumptionDetail>> getMultiConsumptionDetail(
        @Body ConsumptionEntity.MultiConsumptionDetailParam param) throws Exception;
  }
}
