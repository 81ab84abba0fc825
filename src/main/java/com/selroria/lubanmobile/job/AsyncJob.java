/*
 * Runs one-shot background jobs on the path job queue. onRun calls the subclass's onExecute, then
 * passes its result to onPostExecuteNotCancelled or onPostExecuteCancelled, depending on the job's
 * cancel state when onExecute returns. Retries are turned off in two places: getRetryLimit returns
 * 0 and shouldReRunOnThrowable returns false. When a subclass overrides getForceCancelDelay, onRun
 * starts a one-thread scheduler; after that many seconds it cancels the queued jobs carrying this
 * job's tags and calls onForceCancel. The timedExecutor field is shared by onRun and that timer,
 * and it is shut down as soon as onExecute returns or throws.
 */
package com.selroria.lubanmobile.job;

import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.TagConstraint;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AsyncJob<Result> extends BaseJob {
    protected static final String TAG = "Job";
    /**
     * Created anew on each run that has a force-cancel delay and null until then, which is why
     * stopTimedExecutor checks for null.
     */
    private ScheduledExecutorService timedExecutor;

    @Override
    protected int getRetryLimit() {
        return 0;
    }

    public AsyncJob(int priority, String tags) {
        // Every job requires network and carries the tag string given here; the force-cancel timer
        // later finds jobs by these tags.
        super(new Params(priority).requireNetwork().addTags(tags));
    }

    @Override
    public void onAdded() {
        Logger.info(TAG, getClass().getSimpleName() + " onAdded thread:" + Thread.currentThread().getName());
    }

    @Override
    public void onRun() throws Throwable {
        Logger.info(TAG, getClass().getSimpleName() + " onRun thread:" + Thread.currentThread().getName());
        // A job already cancelled before it starts runs nothing, not even the post-execute hooks.
        if (!isCancelled()) {
            startTimedExecutor();
            try {
                final Result result = onExecute();
                // Stopping the timer here, before the result hooks, means it can't cancel the job
                // while those hooks run; the finally block repeats the call, and the isShutdown
                // check turns the repeat into a no-op.
                stopTimedExecutor();

                // The cancel state is read again because the job may be cancelled while onExecute
                // runs, for example by the timer.
                if (!isCancelled()) {
                    Logger.info(TAG, "job has been finished: normal!");
                    onPostExecuteNotCancelled(result);
                } else {
                    Logger.info(TAG, "job has been finished: cancelled!");
                    onPostExecuteCancelled(result);
                }
            } catch (Exception e) {
                Logger.info(TAG, "unexpected exception occurs while job executing.", e);
                // Rethrown after logging; with retries off, the queue does not run the job again.
                // Throwables that are not Exceptions skip this log but still pass through the
                // finally block.
                throw e;
            } finally {
                stopTimedExecutor();
            }
        }
    }

    @Override
    protected void onCancel() {
        Logger.info(TAG, getClass().getSimpleName() + " onCancel thread:" + Thread.currentThread().getName());
        // onPostFailure runs only when the job is not flagged cancelled, so an explicit cancel
        // does not report a failure.
        if (!isCancelled())
            onPostFailure();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        Logger.info(TAG, getClass().getSimpleName() + " shouldReRunOnThrowable thread:" + Thread.currentThread().getName());
        return false;
    }

    private void scheduleForceCancel() {
        timedExecutor = Executors.newScheduledThreadPool(1);
        Runnable forceCancelTask = new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, getClass().getSimpleName() + " forceCancelRun thread:" + Thread.currentThread().getName());
                JobManager jobMgr = AppContext.getJobManager();
                if (null != jobMgr && !isCancelled()) {
                    Logger.info(TAG, getClass().getSimpleName() + " TimedExecutor cancel job by force thread:" + Thread.currentThread().getName());
                    // The job's tags print as "[a, b]", and stripping the brackets leaves "a, b";
                    // a single tag "x" becomes just "x", which is the string passed as the tag to
                    // cancel. The callback ignores the cancel result.
                    jobMgr.cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                        @Override
                        public void onCancelled(CancelResult cancelResult) {

                        }
                    }, TagConstraint.ALL, getTags().toString().replace("[", "").replace("]", ""));
                    onForceCancel();
                }
            }
        };
        // The delay is in seconds. With a delay of 30, the cancel fires 30 seconds after onRun
        // starts, unless stopTimedExecutor runs first, because shutdownNow drops the pending task.
        timedExecutor.schedule(forceCancelTask, getForceCancelDelay(), TimeUnit.SECONDS);
    }

    protected long getForceCancelDelay() {
        // -1 turns the timer off; a subclass returns a number of seconds to turn it on.
        return -1L;
    }

    protected abstract Result onExecute() throws Throwable;

    protected abstract void onPostExecuteNotCancelled(final Result result);

    protected void onPostExecuteCancelled(final Result result) {
        Logger.info(TAG, getClass().getSimpleName() + " onPostExecuteCancelled thread:" + Thread.currentThread().getName());
    }

    protected void onPostFailure() {
        Logger.info(TAG, getClass().getSimpleName() + " onPostFailure thread:" + Thread.currentThread().getName());
    }

    protected void onForceCancel() {
        Logger.info(TAG, getClass().getSimpleName() + " onForceCancel thread:" + Thread.currentThread().getName());
    }

    private void startTimedExecutor() {
        if (getForceCancelDelay() != -1) {
            Logger.info(TAG, "Startup timed executor!");
            scheduleForceCancel();
        }
    }

    private void stopTimedExecutor() {
        if (null != timedExecutor && !timedExecutor.isShutdown()) {
            Logger.info(TAG, "Shutdown timed executor!");
            timedExecutor.shutdownNow();
        }
    }
}
