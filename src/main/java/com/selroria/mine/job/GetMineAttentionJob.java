/*
 * Builds the "my follows" page in one background job: first the followed departments, then, if a
 * boss service is available, the followed reform problems, each non-empty set becoming one
 * MineAttentionBean row, departments first. A failed department fetch ends the job at once; a
 * failed problem step returns the failed status but keeps the department row already built.
 */
package com.selroria.mine.job;

import com.selroria.libmodulebridge.module.service.IBossService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mine.events.MineAttentionEvent;
import com.selroria.mylubancommon.events.LibBossCommonEvent;

import java.util.ArrayList;

/**
 * 获取我的关注：关注的项目部，以及（有整改模块时）关注的整改问题
 */
public class GetMineAttentionJob extends ParamJob<MineAttentionEvent.MineAttentionResult> {

    public GetMineAttentionJob(Object param) {
        super(param);
    }

    @Override
    protected MineAttentionEvent.MineAttentionResult doExecute(Object param) throws Throwable {
        MineAttentionEvent.MineAttentionResult result = new MineAttentionEvent.MineAttentionResult();
        MineAttentionEvent.MineAttentionDeptResult depts = GetMineAttentionDeptJob.fetchDepts();
        result.fill(depts);
        // On a failed department fetch attentionItemList stays null.
        if (!result.isSucc) {
            return result;
        }
        // From here the list is non-null even if nothing is followed; an empty list means no
        // follows, not an error.
        result.attentionItemList = new ArrayList<>();
        if (depts.mineAttentionDeptList != null && !depts.mineAttentionDeptList.isEmpty()) {
            MineAttentionEvent.MineAttentionBean bean = new MineAttentionEvent.MineAttentionBean();
            bean.attentionType = MineAttentionEvent.AttentionType.DEPT;
            bean.attentionItemName = "关注的项目部";
            bean.attentionListNum = depts.mineAttentionDeptList.size();
            bean.attentionList.addAll(depts.mineAttentionDeptList);
            result.attentionItemList.add(bean);
        }

        // A null service leaves the result with at most the department row.
        IBossService bossService = ServiceLocator.getBossService();
        if (bossService != null) {
            RestInvoker.RestResult append = bossService.getProblemAppend();
            // getProblemList runs only after getProblemAppend succeeds, so a null problems means
            // the first call failed.
            LibBossCommonEvent.GetProblemListResult problems = append.isSucc ? bossService.getProblemList() : null;
            if (problems == null || !problems.isSucc) {
                // Reports the status of whichever call failed; any department row already added
                // stays in attentionItemList.
                result.fill(problems == null ? append : problems);
                return result;
            }
            if (problems.result != null && problems.result.problemList != null && !problems.result.problemList.isEmpty()) {
                MineAttentionEvent.MineAttentionBean bean = new MineAttentionEvent.MineAttentionBean();
                bean.attentionType = MineAttentionEvent.AttentionType.REFORM;
                bean.attentionItemName = "关注的整改";
                // Prefers the server's total, which can exceed the entries returned: total 37 with
                // 10 entries shows 37; a null total falls back to the list size.
                bean.attentionListNum = problems.result.total != null ? problems.result.total : problems.result.problemList.size();
                bean.attentionList.addAll(problems.result.problemList);
                result.attentionItemList.add(bean);
            }
        }
        return result;
    }
}
