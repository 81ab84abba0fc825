/*
 * Keeps the fetched tag list in a static field that every instance shares, along with direct
 * callers of fetchTagList, which doExecute delegates to.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetTagListEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The enterprise's document tags. Without refresh the list fetched last is served again.
 */
public class GetTagListJob extends ParamJob {
    /**
     * Null until the first successful fetch; a failed fetch leaves it as it was.
     */
    private static List<GetTagListEvent.TagInfo> lastTags;

    public GetTagListJob(boolean refresh) {
        super(refresh);
    }

    public interface Rest {
        @GET("rs/bvm/tag")
        Call<List<GetTagListEvent.TagInfo>> getTagList() throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return fetchTagList((Boolean) param);
    }

    public static GetTagListEvent fetchTagList(boolean refresh) {
        GetTagListEvent res = new GetTagListEvent();
        // A cache hit reports success without a network call; the tags are copied into the event's
        // list, so adding to or removing from that list does not change the cache.
        if (!refresh && lastTags != null) {
            res.result.addAll(lastTags);
            res.isSucc = true;
            return res;
        }
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "getTagList"));
        res.fill(result);
        if (result.isSucc) {
            // A fresh copy is kept instead of the response list itself.
            lastTags = new ArrayList<>((List<GetTagListEvent.TagInfo>) result.result);
            res.result.addAll(lastTags);
        }
        return res;
    }
}
