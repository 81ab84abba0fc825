// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** What a job asks of the queue: its priority, whether it waits for network, and its tags. */
public class Params {
    final int priority;
    boolean requiresNetwork;
    final Set<String> tags = new HashSet<String>();

    public Params(int priority) {
        this.priority = priority;
    }

    public Params requireNetwork() {
        requiresNetwork = true;
        return this;
    }

    public Params addTags(String... tags) {
        Collections.addAll(this.tags, tags);
        return this;
    }
}
