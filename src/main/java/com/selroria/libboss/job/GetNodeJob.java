/*
 * Loads the progress node types of a department from the LBBV server, serving them from NodeCache
 * when it can. requestNodes reuses the cached list unless refresh is set, the cache is empty, or
 * the cache was loaded for another department; otherwise it fetches, and on success stores the new
 * list in NodeCache and records the department id in sCachedDeptId.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.cache.NodeCache;
import com.selroria.libboss.events.NodeEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 获取进度所有节点
 */
public class GetNodeJob extends ParamJob {

    /**
     * Department whose nodes NodeCache holds; static and volatile so every GetNodeJob on any
     * thread compares against the last successful load, and it is written only after
     * NodeCache.setNodes.
     */
    private static volatile String sCachedDeptId;

    public GetNodeJob(NodeEvent.ReqGetNodeParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return requestNodes(param);
    }


    protected NodeEvent.GetNodeResult requestNodes(Object param) throws Throwable {
        NodeEvent.ReqGetNodeParam reqGetNodeParam = (NodeEvent.ReqGetNodeParam) param;
        NodeEvent.GetNodeResult result = new NodeEvent.GetNodeResult();
        // The cached list is used only when refresh is false and the cache is non-empty, so an
        // empty cache always goes to the server. Cached nodes are returned only for the department
        // they were loaded for.
        String cachedDeptId = sCachedDeptId;
        // Two null ids count as the same department, e.g. a request with a null deptId after a
        // null-id load can reuse the cache.
        boolean sameDept = null == reqGetNodeParam.deptId ? null == cachedDeptId : reqGetNodeParam.deptId.equals(cachedDeptId);
        if(!reqGetNodeParam.refresh && sameDept && null != NodeCache.getInstance().getNodes() && !NodeCache.getInstance().getNodes().isEmpty()) {
            result.isSucc = true;
            // The cached nodes are added into the result's nodeList rather than the cache list
            // being assigned to it.
            result.nodeList.addAll(NodeCache.getInstance().getNodes());
        }else {
            RestInvoker.RestResult invokerResult = LbRestMethodProxy.callMethodV2(GetNode.class,
                    RestInvoker.getMethod(GetNode.class, "getNode", reqGetNodeParam.deptId),
                    reqGetNodeParam.deptId);
            result.fill(invokerResult);
            if (result.isSucc) {
                // On the network path nodeList is replaced by the parsed server list, which is
                // then given to NodeCache; a failed call leaves both the cache and sCachedDeptId
                // untouched.
                result.nodeList = (List<NodeEvent.Node>) invokerResult.result;
                NodeCache.getInstance().setNodes(result.nodeList);
                sCachedDeptId = reqGetNodeParam.deptId;
            }
        }

        return result;
    }


    public interface GetNode {
        @ServerName("LBBV")
        @GET("rs/bvm/progress/nodeType/deptId/{deptId}")
        Call<List<NodeEvent.Node>> getNode(@Path("deptId") String deptId) throws Exception;
    }
}
