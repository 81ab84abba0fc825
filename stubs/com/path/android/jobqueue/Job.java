// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue;

import java.util.Collections;
import java.util.Set;

/**
 * A unit of work run by a JobManager consumer. onRun may be retried while shouldReRunOnThrowable
 * allows it and the retry limit is not used up; onCancel runs when the job finally fails or is
 * cancelled before it started.
 */
public abstract class Job {
    final int priority;
    final boolean requiresNetwork;
    private final Set<String> tags;
    volatile boolean cancelled;

    protected Job(Params params) {
        priority = params.priority;
        requiresNetwork = params.requiresNetwork;
        tags = Collections.unmodifiableSet(params.tags);
    }

    public Set<String> getTags() {
        return tags;
    }

    /** True once a cancel call has matched this job by its tags. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** Number of retries after the first run. */
    protected int getRetryLimit() {
        return 20;
    }

    public abstract void onAdded();

    public abstract void onRun() throws Throwable;

    protected abstract void onCancel();

    protected abstract boolean shouldReRunOnThrowable(Throwable throwable);
}
