// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
// Jobs of every kind, persistent or not, are kept in memory only: the queue is lost when the
// process ends.
package com.path.android.jobqueue;

import android.content.Context;

import com.path.android.jobqueue.cachedQueue.CachedJobQueue;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;
import com.path.android.jobqueue.network.NetworkEventProvider;
import com.path.android.jobqueue.nonPersistentQueue.NonPersistentPriorityQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs jobs on consumer threads, highest priority first. Between the minimum and maximum count,
 * a consumer is started while there are more jobs than consumers times the load factor; an idle
 * consumer above the minimum ends after the keep-alive time. Jobs that require network wait while
 * the NetworkUtil reports no connection.
 */
public class JobManager {
    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "jobqueue-background");
            t.setDaemon(true);
            return t;
        }
    };
    // Adds and the marking part of cancels keep their calling order; awaiting running jobs does not.
    private static final ExecutorService ORDERED = Executors.newSingleThreadExecutor(DAEMON);
    private static final ExecutorService WAITERS = Executors.newCachedThreadPool(DAEMON);

    private final Context context;
    private final Configuration config;
    private final JobQueue queue;
    private final Object lock = new Object();
    private final Set<JobHolder> running = new HashSet<JobHolder>();
    private long nextOrder;
    private int consumers;

    public JobManager(Context context, Configuration config) {
        this.context = context;
        this.config = config;
        queue = config.getQueueFactory().createNonPersistent(context, System.currentTimeMillis(), config.getId(), false);
        if (config.getNetworkUtil() instanceof NetworkEventProvider) {
            ((NetworkEventProvider) config.getNetworkUtil()).setListener(new NetworkEventProvider.Listener() {
                @Override
                public void onNetworkChange(boolean isConnected) {
                    synchronized (lock) {
                        startConsumers();
                        lock.notifyAll();
                    }
                }
            });
        }
    }

    /**
     * In this stub, addJob returns nothing, while the library's addJob returns the new job's id as
     * a long.
     */
    public void addJob(Job job) {
        // In this stub, onAdded runs before the job is in the queue, whereas the library calls it
        // only once the job has been inserted.
        job.onAdded();
        synchronized (lock) {
            queue.insert(new JobHolder(job, nextOrder++));
            startConsumers();
            lock.notifyAll();
        }
        debug("added %s", job.getClass().getSimpleName());
    }

    public void addJobInBackground(final Job job) {
        ORDERED.execute(new Runnable() {
            @Override
            public void run() {
                addJob(job);
            }
        });
    }

    /** Cancels the matching jobs and waits until the matching running ones have ended. */
    public CancelResult cancelJobs(TagConstraint constraint, String... tags) {
        return awaitRunning(markCancelled(constraint, tags));
    }

    public void cancelJobsInBackground(final CancelResult.AsyncCancelCallback callback, final TagConstraint constraint, final String... tags) {
        ORDERED.execute(new Runnable() {
            @Override
            public void run() {
                final CancelResult result = markCancelled(constraint, tags);
                WAITERS.execute(new Runnable() {
                    @Override
                    public void run() {
                        awaitRunning(result);
                        if (callback != null) {
                            callback.onCancelled(result);
                        }
                    }
                });
            }
        });
    }

    private CancelResult markCancelled(TagConstraint constraint, String[] tags) {
        CancelResult result = new CancelResult();
        synchronized (lock) {
            for (JobHolder holder : queue.jobs()) {
                if (matches(holder.job, constraint, tags)) {
                    holder.job.cancelled = true;
                    queue.onJobCancelled(holder);
                    result.cancelledJobs.add(holder.job);
                }
            }
            for (JobHolder holder : running) {
                if (matches(holder.job, constraint, tags)) {
                    if (!holder.job.cancelled) {
                        holder.job.cancelled = true;
                        queue.onJobCancelled(holder);
                    }
                    result.pending.add(holder);
                }
            }
        }
        for (Job job : result.cancelledJobs) {
            cancel(job);
        }
        debug("cancel %s %s: %d waiting, %d running", constraint, Arrays.toString(tags), result.cancelledJobs.size(), result.pending.size());
        return result;
    }

    private CancelResult awaitRunning(CancelResult result) {
        synchronized (lock) {
            try {
                for (JobHolder holder : result.pending) {
                    while (running.contains(holder)) {
                        lock.wait();
                    }
                    (holder.failed ? result.cancelledJobs : result.failedToCancel).add(holder.job);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }

    private static boolean matches(Job job, TagConstraint constraint, String[] tags) {
        List<String> wanted = Arrays.asList(tags);
        if (constraint == TagConstraint.ALL) {
            return job.getTags().containsAll(wanted);
        }
        for (String tag : wanted) {
            if (job.getTags().contains(tag)) {
                return true;
            }
        }
        return false;
    }

    // Called under the lock.
    private void startConsumers() {
        int load = queue.jobs().size() + running.size();
        while (consumers < config.getMaxConsumerCount()
                && (consumers < config.getMinConsumerCount() || consumers * config.getLoadFactor() < load)) {
            consumers++;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    consume();
                }
            }, "jobqueue-" + config.getId() + "-" + consumers);
            t.setDaemon(true);
            t.start();
        }
    }

    private void consume() {
        long keepAlive = config.getConsumerKeepAlive() * 1000L;
        while (true) {
            JobHolder holder;
            synchronized (lock) {
                long idleSince = System.currentTimeMillis();
                while ((holder = nextRunnable()) == null) {
                    long left = keepAlive - (System.currentTimeMillis() - idleSince);
                    if (left <= 0 && consumers > config.getMinConsumerCount()) {
                        consumers--;
                        return;
                    }
                    try {
                        lock.wait(left > 0 ? left : keepAlive);
                    } catch (InterruptedException e) {
                        consumers--;
                        return;
                    }
                }
                running.add(holder);
            }
            run(holder);
        }
    }

    // Called under the lock: takes the first waiting job that may run now.
    private JobHolder nextRunnable() {
        List<JobHolder> jobs = queue.jobs();
        if (jobs.isEmpty()) {
            return null;
        }
        boolean connected = config.getNetworkUtil().isConnected(context);
        for (JobHolder holder : jobs) {
            if (connected || !holder.job.requiresNetwork) {
                queue.remove(holder);
                return holder;
            }
        }
        return null;
    }

    private void run(JobHolder holder) {
        Job job = holder.job;
        boolean failed = false;
        boolean again = false;
        holder.runCount++;
        debug("running %s, run %d", job.getClass().getSimpleName(), holder.runCount);
        try {
            job.onRun();
        } catch (Throwable t) {
            error(t, "%s failed in run %d", job.getClass().getSimpleName(), holder.runCount);
            failed = true;
            again = job.shouldReRunOnThrowable(t) && !job.isCancelled() && holder.runCount <= job.getRetryLimit();
        }
        if (failed && !again) {
            cancel(job);
        }
        synchronized (lock) {
            running.remove(holder);
            holder.failed = failed;
            if (again) {
                queue.insert(holder);
            }
            lock.notifyAll();
        }
    }

    private void cancel(Job job) {
        try {
            job.onCancel();
        } catch (Throwable t) {
            error(t, "onCancel of %s threw", job.getClass().getSimpleName());
        }
    }

    private void debug(String text, Object... args) {
        CustomLogger logger = config.getCustomLogger();
        if (logger != null && logger.isDebugEnabled()) {
            logger.d(text, args);
        }
    }

    private void error(Throwable t, String text, Object... args) {
        CustomLogger logger = config.getCustomLogger();
        if (logger != null) {
            logger.e(t, text, args);
        }
    }

    /** Keeps every job in a CachedJobQueue over a NonPersistentPriorityQueue. */
    public static class DefaultQueueFactory implements QueueFactory {
        @Override
        public JobQueue createNonPersistent(Context context, Long sessionId, String id, boolean inTestMode) {
            return new CachedJobQueue(new NonPersistentPriorityQueue(sessionId, id, inTestMode));
        }
    }
}
