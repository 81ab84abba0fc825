/*
 * Posts a search by floor and component name and returns the matching component entries. The
 * static searchCompNames holds the REST call, so SearchCompFloorListJob and
 * SearchCompNameListExJob reuse it. The job path adds its own tag and the requested floors to the
 * result.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CompSearchEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class SearchCompNameListJob extends ParamJob {
    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return searchCompNamesJob(arg);
    }

    public interface ICompSearchAPI {
        @POST("rs/bvm/compnameSearch/searchCompnames")
        public Call<List<CompSearchEvent.CompnameInfoResult>> searchCompnameInfos(@Body CompSearchEvent.SearchFloorCompNameArg searchFloorCompNameArg);
    }

    public SearchCompNameListJob(CompSearchEvent.SearchFloorCompNameArg arg) {
        super(arg);
    }

    /**
     * fill copies the REST status first. list is set only on success, so on failure it stays unset
     * and callers must check isSucc before reading it.
     */
    public static CompSearchEvent.SearchFloorCompNameRes searchCompNames(CompSearchEvent.SearchFloorCompNameArg arg) {
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(ICompSearchAPI.class,
                RestInvoker.getMethod(ICompSearchAPI.class, "searchCompnameInfos", arg), arg);

        CompSearchEvent.SearchFloorCompNameRes res = new CompSearchEvent.SearchFloorCompNameRes();
        res.fill(result);
        if (result.isSucc) {
            res.list = (List<CompSearchEvent.CompnameInfoResult>) result.result;
        }

        return res;
    }

    protected CompSearchEvent.SearchFloorCompNameRes searchCompNamesJob(Object arg) throws Throwable {
        final CompSearchEvent.SearchFloorCompNameArg myArg = (CompSearchEvent.SearchFloorCompNameArg) arg;
        CompSearchEvent.SearchFloorCompNameRes res = searchCompNames(myArg);
        // Set after the search, so the result records this job's tag and the floors that were
        // asked for.
        res.jobTag = getTag();
        res.floorList = myArg.floorList;

        return res;
    }
}
