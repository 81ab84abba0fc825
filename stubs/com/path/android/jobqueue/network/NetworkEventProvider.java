// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue.network;

/** A NetworkUtil that also reports changes, so waiting jobs start as soon as network returns. */
public interface NetworkEventProvider {
    void setListener(Listener listener);

    interface Listener {
        void onNetworkChange(boolean isConnected);
    }
}
