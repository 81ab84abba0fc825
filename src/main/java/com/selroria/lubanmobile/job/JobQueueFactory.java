/*
 * Supplies the job queue's non-persistent queue: a CachedJobQueue wrapping
 * CancelAwarePriorityQueue. That priority queue does its normal cancel handling, then calls
 * onJobCancled on the cancelled job when it is a BaseJob. Other queue kinds come from the
 * inherited default factory.
 */
package com.selroria.lubanmobile.job;

import android.content.Context;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobHolder;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.JobQueue;
import com.path.android.jobqueue.cachedQueue.CachedJobQueue;
import com.path.android.jobqueue.nonPersistentQueue.NonPersistentPriorityQueue;

public class JobQueueFactory extends JobManager.DefaultQueueFactory {
    public JobQueueFactory() {

    }

    @Override
    public JobQueue createNonPersistent(final Context context, final Long id, final String sessionId, final boolean inTestMode) {
        return new CachedJobQueue(new CancelAwarePriorityQueue(id, sessionId, inTestMode));
    }

    public static class CancelAwarePriorityQueue extends NonPersistentPriorityQueue {
        public CancelAwarePriorityQueue(long id, String sessionId, boolean inTestMode) {
            super(id, sessionId, inTestMode);
        }

        @Override
        public void onJobCancelled(JobHolder holder) {
            // The base handling runs first, so the queue already treats the job as cancelled when
            // the hook runs.
            super.onJobCancelled(holder);

            Job job = holder.getJob();
            // Holders whose job is null or not a BaseJob are skipped.
            if (null != job && job instanceof BaseJob)
                ((BaseJob) job).onJobCancled();
        }
    }
}
