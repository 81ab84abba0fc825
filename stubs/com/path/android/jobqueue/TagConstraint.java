// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue;

/** How the tags given to a cancel call are matched: ANY tag of the job, or ALL of them. */
public enum TagConstraint {
    ALL, ANY
}
