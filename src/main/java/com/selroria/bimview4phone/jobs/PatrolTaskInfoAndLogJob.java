/*
 * Fetches a patrol task's detail, when asked, and the task's log list in one job. isUpdateTaskInfo
 * is copied into the result, so the receiver can tell whether taskDetail was refreshed. A failed
 * detail request returns before the log request runs. Otherwise the log list is fetched with
 * queryRsLogParam and copied into patrolLogList only on success.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.GetPatrolTaskDetailEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.lubanmobile.job.ParamJob;

public class PatrolTaskInfoAndLogJob extends ParamJob {
    public PatrolTaskInfoAndLogJob(Object arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(final Object arg) throws Throwable {
        return getPatrolTaskInfoAndLog(arg);
    }

    protected PatrolEntity.GetPatrolTaskInfoAndLogResult getPatrolTaskInfoAndLog(Object arg) throws Throwable {
        PatrolEntity.GetPatrolTaskInfoAndLogResult getPatrolTaskInfoAndLogResult = new PatrolEntity.GetPatrolTaskInfoAndLogResult();
        final PatrolEntity.GetPatrolTaskInfoAndLogParam getPatrolTaskInfoAndLogParam = (PatrolEntity.GetPatrolTaskInfoAndLogParam) arg;
        // Copied before any request, so the flag is present even in a result returned early.
        getPatrolTaskInfoAndLogResult.isUpdateTaskInfo = getPatrolTaskInfoAndLogParam.isUpdateTaskInfo;
        if (getPatrolTaskInfoAndLogParam.isUpdateTaskInfo) {
            GetPatrolTaskDetailEvent getPatrolTaskDetailEvent = GetPatrolTaskDetailJob.fetchPatrolTaskDetail(getPatrolTaskInfoAndLogParam.taskId);
            getPatrolTaskInfoAndLogResult.fill(getPatrolTaskDetailEvent);
            if (!getPatrolTaskDetailEvent.isSucc) {
                return getPatrolTaskInfoAndLogResult;
            }
            // When isUpdateTaskInfo is false, taskDetail is never set and only the log list is
            // fetched.
            getPatrolTaskInfoAndLogResult.taskDetail = getPatrolTaskDetailEvent.result;
        }


        PatrolEntity.GetPatrolLogListResult patrolLogListResult = GetPatrolLogListJob.fetchPatrolLogList(getPatrolTaskInfoAndLogParam.queryRsLogParam);
        getPatrolTaskInfoAndLogResult.fill(patrolLogListResult);
        // On a failed log request patrolLogList stays unset while the result still carries that
        // response through fill.
        if (patrolLogListResult.isSucc) {
            getPatrolTaskInfoAndLogResult.patrolLogList = patrolLogListResult.rsLogVOs;
        }
        return getPatrolTaskInfoAndLogResult;
    }
}
