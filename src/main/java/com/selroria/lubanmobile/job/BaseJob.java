package com.selroria.lubanmobile.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

/**
 * Base of the module's jobs. The queue built by JobQueueFactory calls onJobCancled when it
 * cancels a job, so a running job can stop the work it has handed to other threads.
 */
public abstract class BaseJob extends Job {
    protected BaseJob(Params params) {
        super(params);
    }

    protected void onJobCancled() {
    }
}
