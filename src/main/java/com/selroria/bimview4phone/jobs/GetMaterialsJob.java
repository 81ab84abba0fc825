/*
 * Fetches a component's material information by POSTing a MaterialsParam. The nested attribute
 * tree in the response is turned into a two-level list of groups and child rows. loadMaterials
 * converts the response only when result.isSucc is true after fill; otherwise groupEntities stays
 * unset.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.MaterialsEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetMaterialsJob extends ParamJob {

  protected MaterialsEvent.MaterialsResult loadMaterials(Object param) throws Throwable {
    MaterialsEvent.MaterialsResult result = new MaterialsEvent.MaterialsResult();
    MaterialsEvent.MaterialsParam detailParam = (MaterialsEvent.MaterialsParam) param;
    RestInvoker.RestResult restResult = LbRestMethodProxy.callMethod(Rest.class,
        RestInvoker.getMethod(Rest.class, "getCompMaterialInfo", detailParam),
        detailParam);
    result.fill(restResult);
    if (result.isSucc) {
      MaterialsEvent.MaterialsResponseEntity materialsResponseEntity =
          (MaterialsEvent.MaterialsResponseEntity) restResult.result;
      result.groupEntities = toGroupEntities(materialsResponseEntity);
    }
    return result;
  }

  @Override protected Object doExecute(Object param) throws Throwable {
    return loadMaterials(param);
  }

  public GetMaterialsJob(Object param) {
    super(param);
  }

  /**
   * Reads only two levels. Each entry of entity.attr.subList becomes a group titled by its ik.
   * Each entry of that entry's own subList becomes a child with ik as name, iv as value, and
   * docInfo copied over. A null top-level subList gives an empty list. A group whose subList is
   * null is still added, with no children.
   */
  private List<com.chad.library.a.a.c.c> toGroupEntities(
      MaterialsEvent.MaterialsResponseEntity entity) {
    List<com.chad.library.a.a.c.c> result = new ArrayList<>();
    if (entity.attr.subList == null) {
      return result;
    }
    for (MaterialsEvent.MaterialsAttr attr : entity.attr.subList) {
      MaterialsEvent.MaterialsGroupEntity groupEntity =
          new MaterialsEvent.MaterialsGroupEntity(attr.ik);
      if (attr.subList != null) {
        for (MaterialsEvent.MaterialsAttr subAttr : attr.subList) {
          MaterialsEvent.MaterialsChildEntity childEntity =
              new MaterialsEvent.MaterialsChildEntity();
          childEntity.name = subAttr.ik;
          childEntity.value = subAttr.iv;
          childEntity.docInfo = subAttr.docInfo;
          groupEntity.addSubItem(childEntity);
        }
      }
      result.add(groupEntity);
    }
    return result;
  }

  /**
   * The request body is the same MaterialsParam the job was built with.
   */
  public interface Rest {
    @ServerName("LBBV") @POST("rs/sl/comp/compMaterialInfo")
    Call<MaterialsEvent.MaterialsResponseEntity> getCompMaterialInfo(
        @Body MaterialsEvent.MaterialsParam param) throws Exception;
  }
}
