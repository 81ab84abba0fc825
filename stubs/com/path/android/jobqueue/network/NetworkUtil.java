// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue.network;

import android.content.Context;

/** Tells the JobManager whether jobs that require network may run now. */
public interface NetworkUtil {
    boolean isConnected(Context context);
}
