/*
 * Makes two calls in a fixed order: the cooperation types through
 * GetCooperationTypeJob.fetchCooperationType(false), then a POST of the argument to the bimco
 * server for templates. Each template node is wrapped in a FormListAdapter.FormItem, so the event
 * carries both the raw nodes and the rows built from them.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetCooperationTypeEvent;
import com.selroria.bimview4phone.events.GetFormListEvent;
import com.selroria.bimview4phone.ui.adapter.FormListAdapter;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 协作表单列表：先取协作类型（供切换），再取该类型下指定后缀的表单模板
 */
public class GetFormListJob extends ParamJob {

    public GetFormListJob(GetFormListEvent.Arg arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        GetFormListEvent result = new GetFormListEvent();
        GetCooperationTypeEvent types = GetCooperationTypeJob.fetchCooperationType(false);
        // A failed types call does not stop the job; types simply stays unset and the template
        // request still runs.
        if (types.isSucc) {
            result.types = types.result;
        }
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getTemplates", GetFormListEvent.Arg.class), arg);
        // fill gets only the template call's result, so the event's outcome follows that call and
        // not the types call.
        result.fill(restResult);
        if (restResult.isSucc) {
            result.result = (List<AddAttachBaseAdapter.CoTemplateNode>) restResult.result;
            // data is rebuilt as one FormItem per node in server order, so three templates give
            // three items.
            result.data = new ArrayList<>();
            for (AddAttachBaseAdapter.CoTemplateNode node : result.result) {
                FormListAdapter.FormItem item = new FormListAdapter.FormItem();
                item.node = node;
                result.data.add(item);
            }
        }
        return result;
    }

    public interface Rest {
        @ServerName("bimco")
        @POST("rs/co/templates")
        Call<List<AddAttachBaseAdapter.CoTemplateNode>> getTemplates(@Body GetFormListEvent.Arg arg) throws Exception;
    }
}
