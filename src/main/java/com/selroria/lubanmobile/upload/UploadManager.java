/*
 * Queues single-file and batch uploads on a job queue and tracks them by id in three collections.
 * runningJobs holds jobs handed to the queue. pendingJobs holds jobs held back while an earlier
 * job with the same id is still being canceled. canceledJobIds holds ids canceled but not yet
 * confirmed by onCancel. The manager registers itself as a listener on every job it creates,
 * relays each event to its own listeners and updates these collections. init must run before any
 * upload, because enqueue needs jobManager.
 */
package com.selroria.lubanmobile.upload;

import android.content.Context;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.handler.UploadErrorHandler;
import com.selroria.lubanmobile.entity.BatchUploadParam;
import com.selroria.lubanmobile.entity.FileUploadInfo;
import com.selroria.lubanmobile.entity.FileUploadResult;
import com.selroria.lubanmobile.job.ConnectivityWatcher;
import com.selroria.lubanmobile.job.JobQueueFactory;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.lubanmobile.util.Md5Utils;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadManager implements HttpUploadJob.UploadListener {

    private static UploadManager INSTANCE = new UploadManager();
    private JobManager jobManager;
    private List<HttpUploadJob.UploadListener> listeners = new CopyOnWriteArrayList<HttpUploadJob.UploadListener>();
    private ConcurrentHashMap<String, UploadJob> runningJobs = new ConcurrentHashMap<String, UploadJob>();
    private ConcurrentHashMap<String, UploadJob> pendingJobs = new ConcurrentHashMap<String, UploadJob>();
    /**
     * An id stays here from cancel until that job's onCancel arrives; enqueue holds new jobs with
     * such an id back.
     */
    private List<String> canceledJobIds = new CopyOnWriteArrayList<String>();

    public static UploadManager create() {
        return new UploadManager();
    }

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must be called before upload or batchUpload; otherwise enqueue has no jobManager.
     */
    public void init(Context ctx) {
        createJobManager(ctx);
    }

    /**
     * @param fileInfo
     * @return job标识ID
     */
    public String upload(FileUploadInfo fileInfo, UploadErrorHandler exceptionHandler, HttpUploadJob.UploadAddressProvider addressProvider, HttpUploadJob.UploadListener subscriber, String caller) {
        // Invalid input is rejected by throwing, not by returning an id.
        if (!HttpUploadJob.validateUploadInfo(fileInfo)) {
            throw new IllegalArgumentException("input param is invalid!");
        }

        // The same file from the same caller always yields the same id. While that id is running,
        // no second job is created and the existing id is returned.
        String jobId = buildJobId(fileInfo, caller);
        if (runningJobs.containsKey(jobId)) {
            Logger.info("HttpUpload", "job " + jobId + " is already running!");
        } else {
            HttpUploadJob job = null;
            if (fileInfo.bEnableChunckUpload) {
                job = new ChunkHttpUploader(jobId, fileInfo);
            } else {
                job = new HttpUploadJob(jobId, fileInfo);
            }
            // The manager is added first so it keeps its id bookkeeping whether or not a
            // subscriber is given.
            job.addListener(this);
            if (subscriber != null) {
                job.addListener(subscriber);
            }
            job.setExceptionHandler(exceptionHandler);
            job.setAddressProvider(addressProvider);
            enqueue(jobId, new UploadJob(job, jobId));
        }
        return jobId;
    }

    public BatchUploader batchUpload(Set<String> filePaths, String uploadUrl, UploadErrorHandler handler, HttpUploadJob.UploadAddressProvider addressProvider, Map<String, Integer> fileFlags) {
        return batchUpload(new BatchUploadParam(filePaths, uploadUrl, handler, addressProvider, fileFlags, true));
    }

    public BatchUploader batchUpload(BatchUploadParam param) {
        if (!BatchUploader.validateFilePaths(param.filePaths)) {
            throw new IllegalArgumentException("input param is invalid!");
        }

        BatchUploader job;
        // The id is the MD5 of all paths concatenated in the set's iteration order. If a batch
        // with that id is running, its existing BatchUploader is returned and the new parameters
        // are ignored.
        String jobId = buildBatchId(param.filePaths);
        UploadJob uploadJob = runningJobs.get(jobId);
        if (uploadJob != null) {
            Logger.info("HttpUpload", "job " + jobId + " is already running!");
            job = (BatchUploader) uploadJob.getUploader();
        } else {
            job = new BatchUploader(jobId, param.filePaths, param.uploadUrl);
            job.addListener(this);
            job.setExceptionHandler(param.handler);
            job.setAddressProvider(param.adapter);
            job.setFileFlags(param.fileFlags);
            job.setEnableChunkUpload(param.bEnableChunckUpload);
            enqueue(jobId, new UploadJob(job, jobId));
        }
        return job;
    }

    public void cancel(List<String> jobIds) {
        HttpUploadJob job;
        Iterator<String> iterator = jobIds.iterator();
        while (iterator.hasNext()) {
            String jobId = iterator.next();
            UploadJob running = runningJobs.get(jobId);
            if (running != null) {
                job = running.getUploader();
                // The running-state check is repeated under the job's monitor, so concurrent
                // cancels of the same id cancel the job and record it only once.
                synchronized (job) {
                    if (runningJobs.containsKey(jobId)) {
                        job.cancel();
                        runningJobs.remove(jobId);
                        canceledJobIds.add(jobId);
                    }
                }
            } else if (pendingJobs.containsKey(jobId)) {
                Logger.info("HttpUpload", "upload job:" + jobId + " is waiting to run,cancel it directly!");
                // A held job never reached the queue, so dropping it is enough to cancel it.
                pendingJobs.remove(jobId);
            } else if (canceledJobIds.contains(jobId)) {
                Logger.info("HttpUpload", "upload job:" + jobId + " has be canceled already!");
            } else {
                Logger.info("HttpUpload", "upload job:" + jobId + " is not existed!");
            }
        }
    }

    public void cancel(String... jobIds) {
        List<String> jobList = new ArrayList<String>();
        for (String jobId : jobIds) {
            jobList.add(jobId);
        }
        cancel(jobList);
    }

    public void addListener(HttpUploadJob.UploadListener listner) {
        if (!listeners.contains(listner)) {
            listeners.add(listner);
        }
    }

    /**
     * Produces "caller#md5", or just the MD5 when caller is null or empty.
     */
    public static String buildJobId(FileUploadInfo fileInfo, String caller) {
        String jobId = fileInfo.fileMd5;
        if (caller != null && !caller.isEmpty()) {
            jobId = String.format("%s#%s", caller, jobId);
        }
        return jobId;
    }

    public static String buildBatchId(Set<String> filePaths) {
        StringBuilder builder = new StringBuilder();
        for (String filePath : filePaths) {
            builder.append(filePath);
        }
        return Md5Utils.md5(builder.toString());
    }

    /**
     * Reads the file's size and computes its MD5, which reads the whole file; every other field
     * keeps its default.
     */
    public static FileUploadInfo createUploadInfo(String filepath) {
        FileUploadInfo uploadInfo = new FileUploadInfo();
        uploadInfo.filePath = filepath;
        uploadInfo.fileSize = FileUtil.getFileSize(filepath);
        uploadInfo.fileMd5 = Md5Utils.getFileMd5(filepath);
        return uploadInfo;
    }

    protected UploadManager() {

    }

    protected void createJobManager(Context ctx) {
        // The custom logger sends queue log output to Logger under the "HttpUpload" tag: debug
        // messages at info level, errors with a throwable as errors, and errors without one as
        // warnings.
        Configuration configuration = new Configuration.Builder(ctx)
                .customLogger(new CustomLogger() {
                    @Override
                    public boolean isDebugEnabled() {
                        return Logger.isDebugEnabled();
                    }

                    @Override
                    public void d(String text, Object... args) {
                        Logger.info("HttpUpload", String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        Logger.error("HttpUpload", String.format(text, args), t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        Logger.warn("HttpUpload", String.format(text, args));
                    }
                })
                .minConsumerCount(1)// always keep at least one consumer alive
                .maxConsumerCount(5)// up to 5 consumers at a time
                .loadFactor(1)// 1 job per consumer
                .consumerKeepAlive(120)// wait 2 minute
                .id("uploader")
                .networkUtil(new ConnectivityWatcher(AppContext.getContext()))
                .queueFactory(new JobQueueFactory())
                .build();
        jobManager = new JobManager(ctx, configuration);
    }

    protected String enqueue(String jobId, UploadJob job) {
        // A new job whose id is still being canceled is held until onCancel for that id. Because
        // contains checks the map's values, a different job object with the same id replaces the
        // one already held.
        if (canceledJobIds.contains(jobId)) {
            Logger.info("HttpUpload", "previous job " + jobId + " is exiting,new job may be delay executing to avoid some conflict!");
            if (!pendingJobs.contains(job)) {
                pendingJobs.put(jobId, job);
            }
        } else {
            runningJobs.put(jobId, job);
            jobManager.addJobInBackground(job);
        }
        return jobId;
    }

    public void onProgress(String jobId, int progress) {
        for (HttpUploadJob.UploadListener listner : listeners) {
            listner.onProgress(jobId, progress);
        }
    }

    /**
     * runningJobs is cleaned only after listeners have been told, so a listener can still find the
     * job during the callback.
     */
    public void onSuccess(String jobId, String fileUUID) {
        for (HttpUploadJob.UploadListener listener : listeners) {
            listener.onSuccess(jobId, fileUUID);
        }
        runningJobs.remove(jobId);
    }

    public void onBatchSuccess(String jobId, Map<String, FileUploadResult> results) {
        for (HttpUploadJob.UploadListener listener : listeners) {
            listener.onBatchSuccess(jobId, results);
        }
        runningJobs.remove(jobId);
    }

    public void onFailed(String jobId, String error) {
        for (HttpUploadJob.UploadListener listener : listeners) {
            listener.onFailed(jobId, error);
        }
        runningJobs.remove(jobId);
    }

    public void onCancel(String jobId) {
        for (HttpUploadJob.UploadListener listener : listeners) {
            listener.onCancel(jobId);
        }
        // The canceled mark must be removed before startPendingJob. Otherwise enqueue would see
        // the id as still canceling and hold the job again.
        canceledJobIds.remove(jobId);
        startPendingJob(jobId);
    }

    /**
     * Moves a held job with this id back through enqueue, which now hands it to the queue.
     */
    protected void startPendingJob(String jobId) {
        if (pendingJobs.containsKey(jobId)) {
            UploadJob pending = pendingJobs.get(jobId);
            pendingJobs.remove(jobId);
            enqueue(jobId, pending);
        }
    }
}
