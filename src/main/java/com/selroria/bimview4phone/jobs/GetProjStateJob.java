package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetProjStateEvent;
import com.selroria.bimview4phone.ui.fragment.CompStateFragment;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Loads a project's state tree (groups of states with their colours) and keeps it in
 * CompStateFragment.projStateNodes under the ppid text. requestType 1 always asks the server;
 * any other value answers from that cache when it holds the project.
 */
public class GetProjStateJob extends ParamJob {
    public static int requestType;

    public GetProjStateJob(Integer ppid) {
        super(ppid);
    }

    public interface Api {
        @GET("rs/bvm/compState/projStates/{ppid}")
        Call<GetProjStateEvent.ProjStateNode> getProjStates(@Path("ppid") Integer ppid) throws Exception;
    }

    static GetProjStateEvent fetchProjStates(Integer ppid, boolean fromServer) {
        GetProjStateEvent event = new GetProjStateEvent();
        GetProjStateEvent.ProjStateNode cached = CompStateFragment.projStateNodes.get("" + ppid);
        if (!fromServer && cached != null) {
            event.isSucc = true;
            event.result = cached;
            return event;
        }
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Api.class,
                RestInvoker.getMethod(Api.class, "getProjStates", Integer.class), ppid);
        event.fill(result);
        if (result.isSucc) {
            event.result = (GetProjStateEvent.ProjStateNode) result.result;
            CompStateFragment.projStateNodes.put("" + ppid, event.result);
        }
        return event;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return fetchProjStates((Integer) param, requestType == 1);
    }
}
