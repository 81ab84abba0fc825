/*
 * Wraps a FileDownloader as a high-priority queue job that needs network and carries its download
 * tag. Running the job runs the download. A throwable is logged, its message is stored, and the
 * job is not retried. onCancel then reports failure to the task with that stored message.
 */
package com.selroria.lubanmobile.download;

import com.selroria.lubanmobile.entity.JobPriority;
import com.selroria.lubanmobile.job.BaseJob;
import com.selroria.lubanmobile.util.Logger;
import com.path.android.jobqueue.Params;

public class DownloadJob extends BaseJob {

    private static final String TAG = DownloadJob.class.getSimpleName();

    private FileDownloader task;

    private String tag;

    /**
     * Stays null until shouldReRunOnThrowable runs, so a cancel with no prior throwable reports
     * failure with a null message.
     */
    private String failMessage;

    /**
     * constructor, requires network and marks the job with its tag
     *
     * @param task FileDownloader
     * @param tag job's tag
     */

    DownloadJob(FileDownloader task, String tag) {
        super(new Params(JobPriority.HIGH).requireNetwork().addTags(tag));

        this.task = task;
        this.tag = tag;
    }

    FileDownloader getTask() {
        return task;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        task.download();
    }

    @Override
    protected void onCancel() {
        Logger.log(TAG, "job " + tag + " onCancel!");

        task.publishFailed(failMessage);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Must be stored here, before returning false, because onCancel reads it afterwards.
        failMessage = throwable.getMessage();

        Logger.error(TAG, "job " + tag + " occurs unexpected exception!", throwable);

        return false;
    }
}
