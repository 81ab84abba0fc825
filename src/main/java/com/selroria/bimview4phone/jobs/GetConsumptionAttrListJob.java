/*
 * Fetches the attribute list of one consumption type, returns the full list, and on success
 * rebuilds the two per-type lists kept in the ConsumptionCache singleton. Those cache lists are
 * cleared and refilled in place, so anything holding the same list objects sees the new content.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.cache.ConsumptionCache;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 消耗量名称、单位属性列表；成功后按类型（0 名称、1 单位）刷新 ConsumptionCache 中该消耗类型的两张表
 */
public class GetConsumptionAttrListJob extends ParamJob {

    /**
     * The int is boxed as the job parameter; doExecute casts it back to Integer.
     */
    public GetConsumptionAttrListJob(int consumptionType) {
        super(consumptionType);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        Integer consumptionType = (Integer) arg;
        ConsumptionEntity.GetConsumptionAttrListResult result = new ConsumptionEntity.GetConsumptionAttrListResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getAttrList", Integer.class), consumptionType);
        result.fill(restResult);
        if (restResult.isSucc) {
            result.attrList = (List<ConsumptionEntity.ConsumptionAttr>) restResult.result;
            // Precondition: both cache maps must already hold a list for this type, since the
            // lists are cleared and filled without a null check.
            List<ConsumptionEntity.ConsumptionAttr> names = ConsumptionCache.getInstance().nameAttrs.get(consumptionType);
            List<ConsumptionEntity.ConsumptionAttr> units = ConsumptionCache.getInstance().unitAttrs.get(consumptionType);
            // Clearing happens only on success, so a failed call leaves the previous cached lists
            // as they were.
            names.clear();
            units.clear();
            for (ConsumptionEntity.ConsumptionAttr attr : result.attrList) {
                // Only type 1 counts as a unit; null or any other value counts as a name, so types
                // null, 0, 1 and 2 give three names and one unit.
                if (attr.type != null && attr.type == 1) {
                    units.add(attr);
                } else {
                    names.add(attr);
                }
            }
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBBV")
        @GET("rs/bvm/consumptionattr/list/{consumptionType}")
        Call<List<ConsumptionEntity.ConsumptionAttr>> getAttrList(@Path("consumptionType") Integer consumptionType) throws Exception;
    }
}
