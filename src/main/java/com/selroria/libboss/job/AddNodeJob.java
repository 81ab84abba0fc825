/*
 * Creates a new progress node on the LBBV server as a background job. doExecute passes the job's
 * parameter to requestAddNode, which casts it to ReqAddNodeParam, sends it as the body of a POST
 * through the AddNode interface, and wraps the outcome in an AddNodeResult.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.events.NodeEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 新增进度记录节点
 */
public class AddNodeJob extends ParamJob {

    public AddNodeJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return requestAddNode(param);
    }

    protected NodeEvent.AddNodeResult requestAddNode(Object param) throws Throwable {
        // The constructor accepts any Object, so this cast throws ClassCastException when the job
        // was built with a different parameter type.
        NodeEvent.ReqAddNodeParam addNodeParam = (NodeEvent.ReqAddNodeParam) param;
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(AddNode.class,
                RestInvoker.getMethod(AddNode.class, "addNode", addNodeParam),
                addNodeParam);
        NodeEvent.AddNodeResult addNodeResult = new NodeEvent.AddNodeResult();
        addNodeResult.fill(result);
        return addNodeResult;
    }

    public interface AddNode {
        @ServerName("LBBV")
        @POST("rs/bvm/progress/nodeType")
        Call<NodeEvent.ResponseResult> addNode(@Body NodeEvent.ReqAddNodeParam param) throws Exception;
    }
}
