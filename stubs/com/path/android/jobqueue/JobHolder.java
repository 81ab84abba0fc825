// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue;

/** A queued job with its place in the queue: higher priority first, then the order it was added. */
public class JobHolder implements Comparable<JobHolder> {
    final Job job;
    final long order;
    int runCount;
    boolean failed;

    JobHolder(Job job, long order) {
        this.job = job;
        this.order = order;
    }

    public Job getJob() {
        return job;
    }

    @Override
    public int compareTo(JobHolder other) {
        if (job.priority != other.job.priority) {
            return job.priority > other.job.priority ? -1 : 1;
        }
        return Long.compare(order, other.order);
    }
}
