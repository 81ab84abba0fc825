/*
 * Fetches the filter groups of one project from a condition endpoint chosen by the search type
 * given at construction. doExecute maps that type to an API method name and to the matching
 * condition object in the argument. It copies that object's ppid onto the result, so a listener
 * can match the reply to its project, and then posts the object. A search type without a branch
 * gets an error result, and no network call is made.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.helper.SearchEnums;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Loads the filter groups of one project for the component, construction node, document or
 * drawing search, from the condition of the argument that search type fills.
 */
public class DynamicGroupJob extends ParamJob {
    /**
     * Fixed for each job. It decides which field of the argument is read, so only that field needs
     * to be filled.
     */
    private final SearchEnums.SearchType searchType;

    public DynamicGroupJob(DynamicGroupEvent.DynamicGroupArg arg, SearchEnums.SearchType searchType) {
        super(arg);
        this.searchType = searchType;
    }

    public interface Api {
        @POST("rs/bvm/condition/comp")
        Call<List<Common.DynamicGroup>> comp(@Body DynamicGroupEvent.CompConditionParam param) throws Exception;

        @POST("rs/bvm/condition/node")
        Call<List<Common.DynamicGroup>> node(@Body DynamicGroupEvent.ProNodeConditionParam param) throws Exception;

        @POST("rs/bvm/condition/doc")
        Call<List<Common.DynamicGroup>> doc(@Body DynamicGroupEvent.ProjDocConditionParam param) throws Exception;

        @POST("rs/bvm/condition/dwg")
        Call<List<Common.DynamicGroup>> dwg(@Body DynamicGroupEvent.DwgArg param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        DynamicGroupEvent.DynamicGroupArg arg = (DynamicGroupEvent.DynamicGroupArg) param;
        DynamicGroupEvent.DynamicGroupResult res = new DynamicGroupEvent.DynamicGroupResult();
        String method;
        Object body;
        switch (searchType) {
            case SEARCH_COMP:
                method = "comp";
                body = arg.compDynamicGroupParam;
                // The condition object for the chosen type must be non-null, because its ppid is
                // read before the call.
                res.ppid = arg.compDynamicGroupParam.ppid;
                break;
            case SEARCH_NODE:
                method = "node";
                body = arg.proNodeConditionParam;
                res.ppid = arg.proNodeConditionParam.ppid;
                break;
            case SEARCH_DOC:
                method = "doc";
                body = arg.proDocConditionParam;
                res.ppid = arg.proDocConditionParam.ppid;
                break;
            // DWG searches and PDF drawing searches share the drawing endpoint and its argument.
            case SEARCH_DWG:
            case SEARCH_PDF_DRAWING:
                method = "dwg";
                body = arg.dwgArg;
                res.ppid = arg.dwgArg.ppid;
                break;
            default:
                // Other searches have no project conditions on the server.
                res.errMsg = "暂无筛选条件";
                return res;
        }
        // The API method is resolved from the name chosen above and the body object, and the same
        // body is sent.
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class, RestInvoker.getMethod(Api.class, method, body), body);
        res.fill(result);
        if (result.isSucc) {
            // dynamicGroups stays null when the call fails.
            res.dynamicGroups = (List<Common.DynamicGroup>) result.result;
        }
        return res;
    }
}
