// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Outcome of a cancel call: waiting jobs and running jobs that then failed are cancelled; running
 * jobs that then finished normally failed to cancel.
 */
public class CancelResult {
    final Collection<Job> cancelledJobs = new ArrayList<Job>();
    final Collection<Job> failedToCancel = new ArrayList<Job>();
    // running jobs whose end is still awaited
    final List<JobHolder> pending = new ArrayList<JobHolder>();

    public Collection<Job> getCancelledJobs() {
        return cancelledJobs;
    }

    public Collection<Job> getFailedToCancel() {
        return failedToCancel;
    }

    public interface AsyncCancelCallback {
        void onCancelled(CancelResult cancelResult);
    }
}
