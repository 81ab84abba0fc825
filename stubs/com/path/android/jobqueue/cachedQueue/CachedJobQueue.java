// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue.cachedQueue;

import com.path.android.jobqueue.JobHolder;
import com.path.android.jobqueue.JobQueue;

import java.util.List;

/** Wraps a queue and keeps its ordered job list until the next change. */
public class CachedJobQueue implements JobQueue {
    private final JobQueue delegate;
    private List<JobHolder> cache;

    public CachedJobQueue(JobQueue delegate) {
        this.delegate = delegate;
    }

    @Override
    public void insert(JobHolder holder) {
        cache = null;
        delegate.insert(holder);
    }

    @Override
    public void remove(JobHolder holder) {
        cache = null;
        delegate.remove(holder);
    }

    @Override
    public List<JobHolder> jobs() {
        if (cache == null) {
            cache = delegate.jobs();
        }
        return cache;
    }

    @Override
    public void onJobCancelled(JobHolder holder) {
        cache = null;
        delegate.onJobCancelled(holder);
    }
}
