/*
 * Loads one page of problems from the boss server. An optional follow change runs first through
 * FollowProblemJob, and the job stops with that call's status if it fails. fetchProblemList is
 * public and static, so it can be used without the job, and doExecute only delegates to it.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.events.ProblemEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.LibBossCommonEvent;

import java.util.Iterator;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 问题列表（一页）；带 followArg 时先取消/设置关注再查询
 */
public class GetProblemListJob extends ParamJob {

    public GetProblemListJob(ProblemEntity.GetProblemListArg param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return fetchProblemList((ProblemEntity.GetProblemListArg) param);
    }

    /**
     * realNum is the number of problems the server sent for the page; problems whose coid is in
     * arg.coids (already shown) are then dropped from the list.
     */
    public static LibBossCommonEvent.GetProblemListResult fetchProblemList(ProblemEntity.GetProblemListArg arg) {
        LibBossCommonEvent.GetProblemListResult result = new LibBossCommonEvent.GetProblemListResult();
        if (arg.followArg != null) {
            LibBossCommonEvent.FollowProblemResult followResult = FollowProblemJob.followProblem(arg.followArg);
            if (!followResult.isSucc) {
                result.fill(followResult);
                return result;
            }
        }
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getProblemList", arg.param), arg.param);
        result.fill(restResult);
        if (result.isSucc) {
            result.result = (LibBossCommonEvent.ProblemListResult) restResult.result;
            // Counted before filtering: a page of 20 that holds 3 coids from arg.coids gives
            // realNum 20 and a list of 17.
            result.realNum = result.result.problemList.size();
            if (arg.coids != null) {
                Iterator<LibBossCommonEvent.Problem> iterator = result.result.problemList.iterator();
                // Removal goes through the iterator, which avoids the
                // ConcurrentModificationException that removing from the list inside a for-each
                // loop would throw.
                while (iterator.hasNext()) {
                    if (arg.coids.contains(iterator.next().coid)) {
                        iterator.remove();
                    }
                }
            }
        }
        return result;
    }

    public interface Rest {
        @ServerName("boss")
        @POST("rs/problem/list")
        Call<LibBossCommonEvent.ProblemListResult> getProblemList(@Body ProblemEntity.ProblemQueryCondition condition);
    }
}
