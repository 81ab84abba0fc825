// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue.nonPersistentQueue;

import com.path.android.jobqueue.JobHolder;
import com.path.android.jobqueue.JobQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** In-memory queue ordered by priority, then by the order jobs were added. */
public class NonPersistentPriorityQueue implements JobQueue {
    private final TreeSet<JobHolder> jobs = new TreeSet<JobHolder>();

    // The session and queue ids name the queue; an in-memory queue needs neither.
    public NonPersistentPriorityQueue(long sessionId, String id, boolean inTestMode) {
    }

    @Override
    public void insert(JobHolder holder) {
        jobs.add(holder);
    }

    @Override
    public void remove(JobHolder holder) {
        jobs.remove(holder);
    }

    @Override
    public List<JobHolder> jobs() {
        return new ArrayList<JobHolder>(jobs);
    }

    /** A cancelled job leaves the queue; a running one is not in it. */
    @Override
    public void onJobCancelled(JobHolder holder) {
        jobs.remove(holder);
    }
}
