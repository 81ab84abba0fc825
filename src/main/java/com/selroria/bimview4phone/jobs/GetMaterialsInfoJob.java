/*
 * Loads one material's details in two sequential REST calls and reshapes them into display groups.
 * loadMaterialsInfo first fetches the column definitions for ppId, then the material record for
 * ppId and id. The second call runs only if the first succeeded, and grouping runs only if both
 * did. buildGroupEntities walks the columns: fixed columns are read through getFieldValue, other
 * columns come from the record's attrs map, and attachments are added as a third group.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.MaterialsInfoEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class GetMaterialsInfoJob extends ParamJob {
  protected MaterialsInfoEvent.GetMaterialsInfoResult loadMaterialsInfo(Object param)
      throws Throwable {
    MaterialsInfoEvent.GetMaterialsInfoResult result =
        new MaterialsInfoEvent.GetMaterialsInfoResult();
    MaterialsInfoEvent.GetMaterialsInfoParam detailParam =
        (MaterialsInfoEvent.GetMaterialsInfoParam) param;
    RestInvoker.RestResult restResult = LbRestMethodProxy.callMethod(Rest.class,
        RestInvoker.getMethodEx(Rest.class, "getMaterialsColumns", Integer.class),
        detailParam.ppId);

    // fill is applied after each call, so result.isSucc reflects the latest request. A failed
    // first call leaves groupEntityList unset.
    result.fill(restResult);
    if (result.isSucc) {
      List<MaterialsInfoEvent.MaterialsColumns> materialsColumnsList =
          (List<MaterialsInfoEvent.MaterialsColumns>) restResult.result;
      restResult = LbRestMethodProxy.callMethod(Rest.class,
          RestInvoker.getMethodEx(Rest.class, "getMaterialsInfo", Integer.class,
              String.class), detailParam.ppId, detailParam.id);
      // Overwrites the status from the column call with the status of the record call.
      result.fill(restResult);
      if (result.isSucc) {
        MaterialsInfoEvent.MaterialsInfoEntity materialsInfoEntity =
            (MaterialsInfoEvent.MaterialsInfoEntity) restResult.result;
        result.groupEntityList = buildGroupEntities(materialsColumnsList, materialsInfoEntity);
      }
    }
    return result;
  }

  @Override protected Object doExecute(Object param) throws Throwable {
    return loadMaterialsInfo(param);
  }

  public GetMaterialsInfoJob(Object param) {
    super(param);
  }

  /**
   * Returns an empty list when there are no columns or no record. Otherwise the basic group is
   * always included. The custom group is added only when at least one visible non-fixed column
   * exists, and the attachments group only when the record has attachments. Example: columns num
   * (fixed, shown), color (not fixed, shown) and size (hidden), with attrs {color: red}, give the
   * basic group [num] and the custom group [color = red]. size is skipped.
   */
  private List<MaterialsInfoEvent.MaterialsGroupEntity> buildGroupEntities(
      List<MaterialsInfoEvent.MaterialsColumns> materialsColumnsList,
      MaterialsInfoEvent.MaterialsInfoEntity materialsInfoEntity) {
    List<MaterialsInfoEvent.MaterialsGroupEntity> result = new ArrayList<>();
    if (materialsColumnsList == null || materialsColumnsList.isEmpty() || materialsInfoEntity
        == null) {
      return result;
    }
    MaterialsInfoEvent.MaterialsGroupEntity groupEntity1 =
        new MaterialsInfoEvent.MaterialsGroupEntity("基本信息");
    MaterialsInfoEvent.MaterialsGroupEntity groupEntity2 =
        new MaterialsInfoEvent.MaterialsGroupEntity("自定义信息");
    for (MaterialsInfoEvent.MaterialsColumns columns : materialsColumnsList) {
      // Hidden columns produce no row in any group.
      if (!columns.show) {
        continue;
      }
      MaterialsInfoEvent.MaterialsChildEntity childEntity =
          new MaterialsInfoEvent.MaterialsChildEntity();
      if (columns.fixed) {
        childEntity.name = columns.name;
        childEntity.value = getFieldValue(columns.fieldName, materialsInfoEntity);
        childEntity.type = MaterialsInfoEvent.MaterialsChildEntity.BASE_TYPE;
        groupEntity1.mItemList.add(childEntity);
      } else {
        childEntity.name = columns.name;
        // Non-fixed columns are looked up by fieldName in the record's attrs map. A missing key
        // yields an empty string rather than null.
        childEntity.value = materialsInfoEntity.attrs.get(columns.fieldName);
        if (childEntity.value == null) {
          childEntity.value = "";
        }
        childEntity.type = MaterialsInfoEvent.MaterialsChildEntity.COSTOM_TYPE;
        groupEntity2.mItemList.add(childEntity);
      }
    }
    result.add(groupEntity1);
    if (groupEntity2.mItemList != null && !groupEntity2.mItemList.isEmpty()) {
      result.add(groupEntity2);
    }
    //添加资料附件
    if (materialsInfoEntity.attachments != null && !materialsInfoEntity.attachments.isEmpty()) {
      MaterialsInfoEvent.MaterialsGroupEntity groupEntity3 =
          new MaterialsInfoEvent.MaterialsGroupEntity("资料附件");
      for (MaterialsInfoEvent.AttachmentsBean attach : materialsInfoEntity.attachments) {
        MaterialsInfoEvent.MaterialsChildEntity childEntity =
            new MaterialsInfoEvent.MaterialsChildEntity();
        childEntity.attachment = attach;
        childEntity.type = MaterialsInfoEvent.MaterialsChildEntity.ATTACH_TYPE;
        groupEntity3.mItemList.add(childEntity);
      }
      result.add(groupEntity3);
    }
    return result;
  }

  /**
   * Maps a fixed column's fieldName to the matching field on the record. An unrecognized name
   * falls through to the default and returns an empty string. quantity, price and amount are
   * turned into text by string concatenation, and timeIn is formatted through
   * DateUtils.formatTimeMillis.
   */
  private String getFieldValue(String filedName, MaterialsInfoEvent.MaterialsInfoEntity entity) {
    String result = "";
    switch (filedName) {
      case "num":
        result = entity.num;
        break;
      case "material":
        result = entity.material;
        break;
      case "spec":
        result = entity.spec;
        break;
      case "unit":
        result = entity.unit;
        break;
      case "quantity":
        result = entity.quantity + "";
        break;
      case "price":
        result = entity.price + "";
        break;
      case "amount":
        result = entity.amount + "";
        break;
      case "brand":
        result = entity.brand;
        break;
      case "origin":
        result = entity.origin;
        break;
      case "contract":
        result = entity.contract;
        break;
      case "supplier":
        result = entity.supplier;
        break;
      case "timeIn":
        result = DateUtils.formatTimeMillis(entity.timeIn, false);
        break;
      case "batch":
        result = entity.batch;
        break;
      case "qrcode":
        result = entity.qrcode;
        break;
      case "remark":
        result = entity.remark;
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Both endpoints take ppid as a path segment. loadMaterialsInfo finds them through getMethodEx
   * by name and the listed parameter classes, so any change to these signatures must be matched
   * there.
   */
  public interface Rest {
    @ServerName("LBBV") @GET("rs/material/{ppid}/columns")
    Call<List<MaterialsInfoEvent.MaterialsColumns>> getMaterialsColumns(
        @Path("ppid") Integer ppid) throws Exception;

    @ServerName("LBBV") @GET("rs/material/{ppid}/materials/{id}")
    Call<MaterialsInfoEvent.MaterialsInfoEntity> getMaterialsInfo(@Path("ppid") Integer ppid,
        @Path("id") String id) throws Exception;
  }
}
