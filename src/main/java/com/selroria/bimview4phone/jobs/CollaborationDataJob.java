/*
 * Gathers the collaboration module's data in one background job. doExecute ignores its argument
 * and calls four static fetchers one after another on the job's thread. Each returned event is
 * stored in a CollaborationData holder, and that holder is the job's result. No status is checked
 * between the calls, so any fetcher that throws ends the job with no holder returned.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CollaborationEvent;
import com.selroria.bimview4phone.events.GetCooperationTypeEvent;
import com.selroria.bimview4phone.events.GetPriorityListEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;
import com.selroria.mylubancommon.jobs.GetCooperationIdentifyJob;

/**
 * 同时获取：协同模块的cooperationType、priorityList、troubleElementListResult.
 */

public class CollaborationDataJob extends ParamJob {
    /**
     * Plain holder filled only by loadCollaborationData; each field holds the whole event that its
     * fetcher returned, status included, so callers check each one separately.
     */
    public static class CollaborationData {
        public GetCooperationTypeEvent cooperationType;

        public GetPriorityListEvent priorityList;

        public GetCooperationIdentifyEvent identifyInfo;
        public CollaborationEvent.GetCoTroubleElementListResult troubleElementList;
    }

    public CollaborationDataJob(Object arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object object) throws Throwable {
        return loadCollaborationData(object);
    }

    protected CollaborationData loadCollaborationData(Object arg) throws Throwable {
        CollaborationData collaborationData = new CollaborationData();
        collaborationData.cooperationType = GetCooperationTypeJob.fetchCooperationType(false);
        collaborationData.priorityList = GetPriorityListJob.fetchPriorityList(false);
        collaborationData.identifyInfo = GetCooperationIdentifyJob.fetchCooperationIdentify(false);
        // The trouble-element fetch is the only one called with true; the three above all pass
        // false.
        collaborationData.troubleElementList = GetCoTroubleElementListJob.fetchTroubleElements(true);
        return collaborationData;
    }
}
