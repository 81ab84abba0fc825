/*
 * Runs the shared component-name search from SearchCompNameListJob for one SearchFloorCompNameArg.
 * The result is tagged with this job's tag and the requested floor list, then wrapped in a
 * SearchFloorCompNameResEx.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CompSearchEvent;
import com.selroria.lubanmobile.job.ParamJob;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class SearchCompNameListExJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return searchCompNamesEx(arg);
    }

    public interface ICompSearchAPI {
        @POST("rs/bvm/compnameSearch/searchCompnames")
        public Call<List<CompSearchEvent.CompnameInfoResult>> searchCompnameInfos(@Body CompSearchEvent.SearchFloorCompNameArg searchFloorCompNameArg);
    }

    public SearchCompNameListExJob(CompSearchEvent.SearchFloorCompNameArg arg) {
        super(arg);
    }

    protected CompSearchEvent.SearchFloorCompNameResEx searchCompNamesEx(Object arg) throws Throwable {
        final CompSearchEvent.SearchFloorCompNameArg myArg = (CompSearchEvent.SearchFloorCompNameArg) arg;
        // The REST call goes through SearchCompNameListJob.searchCompNames. The tag and floor list
        // are copied onto the result so it records which job and which floors it answers.
        CompSearchEvent.SearchFloorCompNameRes res = SearchCompNameListJob.searchCompNames(myArg);
        res.jobTag = getTag();
        res.floorList = myArg.floorList;

        CompSearchEvent.SearchFloorCompNameResEx resEx = new CompSearchEvent.SearchFloorCompNameResEx();
        resEx.result = res;

        return resEx;
    }
}
