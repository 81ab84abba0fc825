// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue;

import android.content.Context;

/**
 * Makes the queue of a JobManager. This stand-in keeps every job in memory, so there is no
 * persistent queue.
 */
public interface QueueFactory {
    JobQueue createNonPersistent(Context context, Long sessionId, String id, boolean inTestMode);
}
