/*
 * Loads the board overview in a chain of boss requests, each made only after the one before it
 * succeeded. The chain is the overview, then the append markers, then, when refreshOutput is set,
 * the node funds under param. The overview's stats and groups replace those held in ProblemCache,
 * and fetchProblemAppend stores the markers there too. res.fill is applied after each request, and
 * the next step checks res.isSucc.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.cache.ProblemCache;
import com.selroria.libboss.events.OverviewDataParam;
import com.selroria.libboss.events.ProblemEntity;
import com.selroria.libboss.events.SpecificOutputParam;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 看板总览：问题统计、整改标识，以及（refreshOutput 时）param 节点下的产值
 */
public class GetOverviewDataJob extends ParamJob {

    private final boolean refreshOutput;

    public GetOverviewDataJob(SpecificOutputParam.Arg param, boolean refreshOutput) {
        super(param);
        this.refreshOutput = refreshOutput;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        OverviewDataParam.OverviewDataRes res = new OverviewDataParam.OverviewDataRes();
        // Copied into the result so the receiver can tell whether outputDatas was requested.
        res.refreshOutput = refreshOutput;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getOverview", null));
        res.fill(restResult);
        if (!res.isSucc) {
            return res;
        }
        OverviewDataParam.OverviewDataRes body = (OverviewDataParam.OverviewDataRes) restResult.result;
        res.problemStatsList = body.problemStatsList;
        res.groups = body.groups;
        res.limit = body.limit;
        ProblemCache cache = ProblemCache.getInstance();
        // Cleared before adding, so a null problemStatsList leaves the cached stats empty.
        cache.stats.clear();
        if (res.problemStatsList != null) {
            cache.stats.addAll(res.problemStatsList);
        }
        // When groups is null, the cached groups and tree are left as they were.
        if (res.groups != null) {
            cache.setGroups(res.groups);
            cache.buildGroupTree(res.groups);
        }

        // The cache's autoRefresh flag is the refresh argument; appends is copied even on failure,
        // and fetchProblemAppend sets it only on success.
        ProblemEntity.GetProblemAppendResult appendResult = GetProblemAppendJob.fetchProblemAppend(cache.autoRefresh);
        res.fill(appendResult);
        res.appends = appendResult.appends;

        if (res.isSucc && refreshOutput) {
            // param must be a SpecificOutputParam.Arg here; its funds are stored raw, without the
            // per-time-type tables GetOutTypeDataJob builds.
            RestInvoker.RestResult fundsResult = GetOutTypeDataJob.fetchNodeFunds((SpecificOutputParam.Arg) param);
            res.fill(fundsResult);
            res.outputDatas = (List<SpecificOutputParam.NodeFundsInfo>) fundsResult.result;
        }
        return res;
    }

    public interface Rest {
        @ServerName("boss")
        @GET("rs/problem/overview")
        Call<OverviewDataParam.OverviewDataRes> getOverview();
    }
}
