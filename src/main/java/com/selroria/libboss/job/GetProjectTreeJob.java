/*
 * Returns the organisation and project tree, fetching it over REST only while ProblemCache holds
 * no nodes and otherwise serving the cached nodes. getProjectTree is static, so it can run without
 * a job instance; a failed fetch or an empty tree leaves the cache empty, so the next call fetches
 * again.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.cache.ProblemCache;
import com.selroria.libboss.events.ProblemEntity.GetProjectTreeResult;
import com.selroria.libboss.events.ProblemEntity.Node;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 机构项目树
 */
public class GetProjectTreeJob extends ParamJob {

    public GetProjectTreeJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return queryProjectTree(param);
    }

    protected GetProjectTreeResult queryProjectTree(Object param) throws Throwable {
        return getProjectTree();
    }

    /**
     * On a cache hit no request runs and isSucc is set true; on a miss the result reports the REST
     * call's own outcome.
     */
    public static GetProjectTreeResult getProjectTree() {
        GetProjectTreeResult result = new GetProjectTreeResult();
        if (ProblemCache.getInstance().getNodes().isEmpty()) {
            RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(GetProjectTree.class, RestInvoker.getMethod(GetProjectTree.class, "getOrgAndProjectTree", null));
            result.fill(restResult);

            if (restResult.isSucc) {
                result.projectTree = (List<Node>) restResult.result;
                // The cache is written only on success, and buildNodeTree runs on the fetched list
                // before setNodes stores it.
                ProblemCache.getInstance().buildNodeTree(result.projectTree);
                ProblemCache.getInstance().setNodes(result.projectTree);
            }
        } else {
            result.projectTree = ProblemCache.getInstance().getNodes();
            result.isSucc = true;
        }
        return result;
    }

    public interface GetProjectTree {
        @ServerName("pdscommon")
        @GET("rs/org/getOrgAndProjectTree")
        Call<List<Node>> getOrgAndProjectTree() throws Exception;
    }

}
