/*
 * Deletes one progress node type on the server. requestDeleteNode casts the job parameter to
 * ReqDeleteNodeParam, sends only its nodeTypeId as the {nodeTypeId} path segment of a DELETE
 * request, and wraps the outcome in a DeleteNodeResult.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.libboss.events.NodeEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Path;

/**
 * 删除进度节点
 */
public class DeteleNodeJob extends ParamJob {

    public DeteleNodeJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return requestDeleteNode(param);
    }

    protected NodeEvent.DeleteNodeResult requestDeleteNode(Object param) throws Throwable {
        NodeEvent.ReqDeleteNodeParam deleteNodeParam = (NodeEvent.ReqDeleteNodeParam) param;
        // Only nodeTypeId is given to the lookup and the call, matching the single String argument
        // of deleteNode, so other fields of the request object are never sent.
        RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(DeleteNode.class,
                RestInvoker.getMethod(DeleteNode.class, "deleteNode", deleteNodeParam.nodeTypeId),
                deleteNodeParam.nodeTypeId);
        NodeEvent.DeleteNodeResult deleteNodeResult = new NodeEvent.DeleteNodeResult();
        deleteNodeResult.fill(result);
        return deleteNodeResult;
    }

    public interface DeleteNode {
        @DELETE("rs/bvm/progress/nodeType/nodeTypeId/{nodeTypeId}")
        Call<NodeEvent.ResponseResult> deleteNode(@Path("nodeTypeId") String nodeTypeId);
    }
}
