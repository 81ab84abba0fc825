/*
 * Runs an HttpUploadJob as a job-queue job at high priority, requiring network and tagged with the
 * upload id. onRun performs the whole upload on a queue consumer thread. A throwable is logged and
 * its message kept, and it is never retried; onCancel then reports failure to the uploader with
 * that message.
 */
package com.selroria.lubanmobile.upload;

import com.selroria.lubanmobile.entity.JobPriority;
import com.selroria.lubanmobile.job.BaseJob;
import com.selroria.lubanmobile.util.Logger;
import com.path.android.jobqueue.Params;

public class UploadJob extends BaseJob {
    private HttpUploadJob uploader;
    private String jobTag;
    private String lastError;

    public UploadJob(HttpUploadJob job, String tag) {
        super(new Params(JobPriority.HIGH).requireNetwork().addTags(tag));
        uploader = job;
        jobTag = tag;
        lastError = "";
    }

    HttpUploadJob getUploader() {
        return uploader;
    }

    public void onAdded() {
    }

    public void onRun() throws Throwable {
        uploader.doUpload();
    }

    protected void onCancel() {
        Logger.info("HttpUpload", "job " + jobTag + " onCancel!");
        uploader.notifyFailed(lastError);
    }

    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        lastError = throwable.getMessage();
        Logger.error("HttpUpload", "job " + jobTag + " occurs unexpected exception!", throwable);
        return false;
    }

    /**
     * Forwards to the uploader so its own cancel flag and cleanup take effect.
     */
    protected void onJobCancled() {
        uploader.cancel();
    }
}
