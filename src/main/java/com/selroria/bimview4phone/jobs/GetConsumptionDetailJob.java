/*
 * Gets the detail of one consumption record by id and prepares its items for display before
 * returning them on a GetConsumptionDetailResult. The preparation runs only on a successful answer
 * with a non-null item list.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.text.DecimalFormat;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 一组消耗量的详情；每个条目得到随机的consumptionId与格式化的数量文本，同多工程明细
 */
public class GetConsumptionDetailJob extends ParamJob {

    public GetConsumptionDetailJob(String consumptionId) {
        super(consumptionId);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        ConsumptionEntity.GetConsumptionDetailResult result = new ConsumptionEntity.GetConsumptionDetailResult();
        // The method is found by its String parameter type, and the id fills the {id} path
        // segment.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getDetail", String.class), arg);
        result.fill(restResult);
        if (restResult.isSucc) {
            result.consumptionDetail = (ConsumptionEntity.ConsumptionDetail) restResult.result;
            if (result.consumptionDetail != null && result.consumptionDetail.consumptionItemList != null) {
                // No grouping and at most eleven decimal places without trailing zeros, so 12.50
                // prints as 12.5 and 3 prints as 3.
                DecimalFormat df = new DecimalFormat("###################.###########");
                for (ConsumptionEntity.ConsumptionCustomItem item : result.consumptionDetail.consumptionItemList) {
                    // Every item gets a new random id each time the detail loads, so the ids are
                    // not stable across two loads of the same record.
                    item.consumptionId = UUID.randomUUID().toString();
                    // A null quantity stays null as text; it does not become an empty string or
                    // zero.
                    item.quantityStr = item.quantity == null ? null : df.format(item.quantity);
                }
            }
        }
        return result;
    }

    public interface Rest {
        @ServerName("LBBV")
        @GET("rs/bvm/consumption/detail/{id}")
        Call<ConsumptionEntity.ConsumptionDetail> getDetail(@Path("id") String id) throws Exception;
    }
}
