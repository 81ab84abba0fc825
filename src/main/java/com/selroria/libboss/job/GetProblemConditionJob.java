/*
 * Gets the problem filter panel ready, fetching only what ProblemCache lacks: the condition groups
 * when the group tree is empty, and the append markers when the filters are empty. A failed fetch
 * returns at once with its status and no layout. Otherwise the job returns the cached group and
 * node trees and a new FilterLayout built on them from param's context, parent layout, mine and
 * priority.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.cache.ProblemCache;
import com.selroria.libboss.events.ProblemEntity;
import com.selroria.libboss.ui.view.FilterLayout;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 问题筛选条件：缺少时取回筛选分组与整改标识，再在 param.parentLayout 中建筛选面板
 */
public class GetProblemConditionJob extends ParamJob {

    public GetProblemConditionJob(ProblemEntity.GetProblemConditionParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        ProblemEntity.GetProblemConditionParam p = (ProblemEntity.GetProblemConditionParam) param;
        ProblemEntity.GetProblemConditionResult result = new ProblemEntity.GetProblemConditionResult();
        ProblemCache cache = ProblemCache.getInstance();
        // Once the tree is built, later runs skip this request and reuse the cached groups.
        if (cache.getGroupTree().isEmpty()) {
            RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                    RestInvoker.getMethod(Rest.class, "getConditions", null));
            result.fill(restResult);
            if (!result.isSucc) {
                return result;
            }
            List<ProblemEntity.DynamicGroup> groups = (List<ProblemEntity.DynamicGroup>) restResult.result;
            cache.setGroups(groups);
            cache.buildGroupTree(groups);
        }
        // Only a failure of the append call is copied into result; on success, result.isSucc is
        // set by hand below.
        if (cache.filters.isEmpty()) {
            ProblemEntity.GetProblemAppendResult appendResult = GetProblemAppendJob.fetchProblemAppend(cache.autoRefresh);
            if (!appendResult.isSucc) {
                result.fill(appendResult);
                return result;
            }
        }
        result.isSucc = true;
        result.filterNodes = cache.getGroupTree();
        result.projectNodes = cache.getNodeTree();
        // The layout receives the same group tree that is returned in filterNodes.
        result.filterLayout = new FilterLayout(p.context, p.parentLayout, p.mine, p.priority, result.filterNodes);
        return result;
    }

    public interface Rest {
        @ServerName("boss")
        @GET("rs/problem/conditions")
        Call<List<ProblemEntity.DynamicGroup>> getConditions();
    }
}
