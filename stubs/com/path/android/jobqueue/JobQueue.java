// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue;

import java.util.List;

/** The jobs waiting to run. The JobManager calls it under its own lock. */
public interface JobQueue {
    void insert(JobHolder holder);

    void remove(JobHolder holder);

    /** Waiting jobs in run order; the list is not changed by later calls. */
    List<JobHolder> jobs();

    /** Called for every job that a cancel call matches, waiting or running. */
    void onJobCancelled(JobHolder holder);
}
