/*
 * Searches for the floors that contain matching components, then fetches the first page of
 * component names for up to five of those floors in one batch call through
 * SearchCompNameListJob.searchCompNames. The caller gets both the floor list and a first page per
 * floor from a single job. Both REST calls run one after the other inside doExecute, and the batch
 * is skipped when the job has been cancelled.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CompSearchEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class SearchCompFloorListJob extends ParamJob {
    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return searchFloors(arg);
    }

    public interface ICompSearchAPI {
        @POST("rs/bvm/compnameSearch/searchCompFloors")
        public Call<List<CompSearchEvent.CompnameFloorResult>> searchCompFloorInfos(@Body CompSearchEvent.SearchFloorArg searchFloorArg);
    }

    public SearchCompFloorListJob(CompSearchEvent.SearchFloorArg arg) {
        super(arg);
    }

    protected CompSearchEvent.SearchFloorRes searchFloors(Object arg) throws Throwable {

        CompSearchEvent.SearchFloorRes res = new CompSearchEvent.SearchFloorRes();

        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(ICompSearchAPI.class,
                RestInvoker.getMethod(ICompSearchAPI.class, "searchCompFloorInfos", arg), arg);

        // A failed call or a null body goes to fill. An empty list is handled below as its own
        // error.
        if (result.isSucc && result.result != null) {
            res.floors = (List<CompSearchEvent.CompnameFloorResult>) result.result;

            // When the job is cancelled, floors is set but isSucc is not set here, and no second
            // request is made.
            if (!isCancelled()) {
                if(res.floors.isEmpty()){
                    // An empty floor list is reported as error code 1005 with a
                    // no-components-found message.
                    res.errCode = 1005;
                    res.errMsg = "没有搜索到相应构件";

                    return res;
                }

                //取前面5个楼层的第一页数据放进去
                final CompSearchEvent.SearchFloorArg myArg = (CompSearchEvent.SearchFloorArg) arg;
                int pageCount = 5;
                // Example: 8 floors give a requestCount of 5, and 3 floors give 3.
                int requestCount = Math.min(res.floors.size(), pageCount);

                CompSearchEvent.SearchFloorCompNameArg compNameBatchArg = new CompSearchEvent.SearchFloorCompNameArg();
                // The batch argument copies the search criteria from the floor search and asks for
                // the first page of each selected floor.
                compNameBatchArg.fill(myArg);
                compNameBatchArg.page = new Common.BasicPage(1, 20);
                compNameBatchArg.floorList = new ArrayList<>(requestCount);
                for (int i = 0; i < requestCount; i++) {
                    compNameBatchArg.floorList.add(res.floors.get(i).floor);
                }

                CompSearchEvent.SearchFloorCompNameRes batchRes = SearchCompNameListJob.searchCompNames(compNameBatchArg);

                // If the batch fails, only its message is copied. floors stays set, but isSucc is
                // not set here.
                if (!batchRes.isSucc) {
                    res.errMsg = batchRes.errMsg;

                    return res;
                }
                res.isSucc = true;
                res.floors = (List<CompSearchEvent.CompnameFloorResult>) result.result;
                res.firstPageSubitems = new HashMap<>();
                for (CompSearchEvent.CompnameInfoResult compInfoResult : batchRes.list) {
                    // Entries are keyed by floor, so a later entry for the same floor replaces an
                    // earlier one. Floors beyond the first five get no entry.
                    res.firstPageSubitems.put(compInfoResult.floor, compInfoResult);
                }
            }
        } else {
            res.fill(result);
        }

        return res;
    }
}
