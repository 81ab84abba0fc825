/*
 * Loads a patrol point's detail and its log list in one job. When refreshDetail is set, the detail
 * is fetched first, and a failure there returns at once without requesting logs. A successful
 * detail can supply the ppId that the log query lacks, so the detail request has to come before
 * the log request. The log list is then fetched, and rsLogVOs is copied only when that request
 * succeeds.
 */
package com.selroria.bimview4phone.jobs;

import android.text.TextUtils;

import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.lubanmobile.job.ParamJob;

public class PatrolDetailAndLogJob extends ParamJob {
    public PatrolDetailAndLogJob(PatrolEntity.GetPatrolDetailAndLogListParam arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object object) throws Throwable {
        return getPatrolDetailAndLogList(object);
    }

    protected PatrolEntity.GetPatrolDetailAndLogListResult getPatrolDetailAndLogList(final Object arg) throws Throwable {
        PatrolEntity.GetPatrolDetailAndLogListResult detailAndLogListResult = new PatrolEntity.GetPatrolDetailAndLogListResult();
        PatrolEntity.GetPatrolDetailAndLogListParam param = (PatrolEntity.GetPatrolDetailAndLogListParam) arg;
        if (param.refreshDetail) { //是否刷新详情
            PatrolEntity.GetPatrolDetailResult patrolDetailResult = GetPatrolDetailJob.fetchPatrolDetail(param.rsPointParam);
            detailAndLogListResult.fill(patrolDetailResult);
            // Returning early keeps the detail failure as the result's outcome, since the log
            // request never runs to overwrite it.
            if (!patrolDetailResult.isSucc) {
                return detailAndLogListResult;
            }
            PatrolEntity.RsPointVO rsPointVO = patrolDetailResult.rsPointVO;
            detailAndLogListResult.rsPointVO = rsPointVO;
            // The caller's ppId wins when it is non-empty; otherwise the point's ppId is used
            // unless it is null or -1. Example: caller ppId "" and point ppId 42 give a log query
            // with "42". This writes into the caller's own param object.
            if (TextUtils.isEmpty(param.param.ppId) && rsPointVO.ppId != null && rsPointVO.ppId != -1)
                param.param.ppId = rsPointVO.ppId.toString();
        }

        PatrolEntity.GetPatrolLogListResult patrolLogListResult = GetPatrolLogListJob.fetchPatrolLogList(param.param);
        detailAndLogListResult.fill(patrolLogListResult);
        if (patrolLogListResult.isSucc) {
            detailAndLogListResult.rsLogVOs = patrolLogListResult.rsLogVOs;
        }
        return detailAndLogListResult;
    }

}
