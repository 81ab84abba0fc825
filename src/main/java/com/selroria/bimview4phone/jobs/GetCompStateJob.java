/*
 * Builds a GetCompStateEvent in two steps: it first gets the project's state tree through
 * GetProjStateJob.fetchProjStates, and only if that succeeds does it ask the server for component
 * states. The job parameter picks the endpoint: a CompnameResultParam is posted as it is, and
 * anything else is taken as a list of FloorHandle and wrapped with the ppid. A show-time value
 * from the server overrides the one given at construction.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetCompStateEvent;
import com.selroria.bimview4phone.events.GetProjStateEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Loads the states of the components given by name (CompnameResultParam) or by floor handles,
 * together with the project's state tree (from the server when needRefresh, else from the cache)
 * and the "show time" setting of the states.
 */
public class GetCompStateJob extends ParamJob {
    /**
     * Used for the tree fetch and, on the handle path, written into the request body.
     */
    private final int ppid;
    /**
     * Passed only to fetchProjStates.
     */
    private final boolean needRefresh;
    private final boolean showTime;

    /**
     * param must be either a Common.CompnameResultParam or a List of Common.FloorHandle; any other
     * type fails with a ClassCastException at the list cast.
     */
    public GetCompStateJob(int ppid, Object param, boolean needRefresh, boolean showTime) {
        super(param);
        this.ppid = ppid;
        this.needRefresh = needRefresh;
        this.showTime = showTime;
    }

    /**
     * Request body for byHandle, pairing the project with its floor handles.
     */
    public static class HandleStateParam {
        public Integer ppid;
        public List<Common.FloorHandle> handles;
    }

    /**
     * Answer shared by both endpoints; a null showTime leaves the constructor's value in place.
     */
    public static class CompStateRes {
        public Boolean showTime;
        public List<GetCompStateEvent.CompStateInfo> states;
    }

    public interface Api {
        @POST("rs/bvm/compState/byCompname")
        Call<CompStateRes> byCompname(@Body Common.CompnameResultParam param) throws Exception;

        @POST("rs/bvm/compState/byHandle")
        Call<CompStateRes> byHandle(@Body HandleStateParam param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        GetCompStateEvent event = new GetCompStateEvent();
        // Set first so the event carries the caller's value even when the tree fetch or the state
        // call fails.
        event.isShowTime = showTime;
        GetProjStateEvent tree = GetProjStateJob.fetchProjStates(ppid, needRefresh);
        // A failed tree fetch returns at once with that failure filled in, and the state endpoint
        // is not called.
        if (!tree.isSucc) {
            event.fill(tree);
            return event;
        }
        RestInvoker.RestResult result;
        if (param instanceof Common.CompnameResultParam) {
            result = LbRestMethodProxy.callMethodV2(Api.class,
                    RestInvoker.getMethod(Api.class, "byCompname", Common.CompnameResultParam.class), param);
        } else {
            HandleStateParam handleParam = new HandleStateParam();
            handleParam.ppid = ppid;
            handleParam.handles = (List<Common.FloorHandle>) param;
            result = LbRestMethodProxy.callMethodV2(Api.class,
                    RestInvoker.getMethod(Api.class, "byHandle", handleParam), handleParam);
        }
        event.fill(result);
        if (result.isSucc) {
            CompStateRes res = (CompStateRes) result.result;
            // isGetTree is set only once the state call has also succeeded, not when the tree
            // fetch alone did.
            event.isGetTree = true;
            event.result = res.states;
            if (res.showTime != null) {
                event.isShowTime = res.showTime;
            }
        }
        return event;
    }
}
