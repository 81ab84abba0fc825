/*
 * Uploads a set of files as one batch. doUpload hashes each file and resolves its upload address,
 * either from a fixed URL or from the address provider keyed by MD5. It then submits one sub-job
 * per file to a private UploadManager and blocks in await until the batch is finished. Sub-job
 * callbacks update the shared jobs map: byte progress is summed and re-reported under the batch
 * id. Once every entry holds a UUID, finished is set, waiters are woken and onBatchSuccess is
 * published with the results mapped back to file paths. cleanup is the common exit for failure and
 * cancel.
 */
package com.selroria.lubanmobile.upload;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.entity.FileUploadAddress;
import com.selroria.lubanmobile.entity.FileUploadInfo;
import com.selroria.lubanmobile.entity.FileUploadResult;
import com.selroria.lubanmobile.entity.FileUploadStatus;
import com.selroria.lubanmobile.sync.WaitNotifyLock;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BatchUploader extends ChunkHttpUploader implements HttpUploadJob.UploadListener {
    protected final Set<String> filePaths;
    /**
     * Keyed by sub-job id ("batchId#md5"); cleanup clears it, so an empty map after the wait means
     * the batch failed or was canceled.
     */
    protected Map<String, JobEntry> jobs;
    /**
     * Maps each path to its content MD5; getResults uses it to map per-file results back to paths.
     */
    protected Map<String, String> md5ByPath;
    protected WaitNotifyLock lock;
    /**
     * Set by cleanup or publishIfAllUploaded; await loops until it is true.
     */
    protected volatile boolean finished;
    protected UploadManager uploadManager;
    protected boolean enableChunkUpload;
    protected String uploadUrl;
    protected Map<String, Integer> fileFlags;
    /**
     * Stops publishIfAllUploaded from finishing the batch while sub-jobs are still being submitted
     * and the jobs map is only partly filled.
     */
    private volatile boolean submitted;

    public BatchUploader(String batchId, Set<String> filePaths, String uploadUrl) {
        super(batchId);
        this.filePaths = filePaths;
        jobs = new ConcurrentHashMap<String, JobEntry>();
        lock = new WaitNotifyLock();
        finished = false;
        md5ByPath = new ConcurrentHashMap<String, String>();
        this.uploadUrl = uploadUrl;
    }

    public void setEnableChunkUpload(boolean bEnable) {
        enableChunkUpload = bEnable;
    }

    /**
     * Waits on the monitor of the lock object itself, the same one signalWaiters notifies. It
     * loops on finished to absorb spurious wakeups. An interruption does not end the wait; it is
     * remembered and re-asserted on the thread after finished becomes true.
     */
    public void await() {
        boolean interrupted = false;
        synchronized (lock) {
            while (!finished) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void cancel() {
        // cleanup wakes doUpload's await, which then sees isCanceled and reports the cancel.
        if (!finished) {
            setCanceled(true);
            cleanup();
        }
    }

    /**
     * Blocks until the batch is finished, and returns null if it was canceled or the jobs map was
     * cleared. Each entry's result is copied once for every path whose MD5 matches it. Two paths
     * with identical content therefore both receive a copy of the single shared result, each with
     * its own filePath.
     */
    public Map<String, FileUploadResult> getResults() {
        Map<String, FileUploadResult> results;
        await();
        if (isCanceled() || jobs.isEmpty()) {
            results = null;
        } else {
            results = new HashMap<String, FileUploadResult>();
            for (JobEntry entry : jobs.values()) {
                for (Map.Entry<String, String> mapEntry : md5ByPath.entrySet()) {
                    if (mapEntry.getValue().equals(entry.result.fileMd5)) {
                        FileUploadResult fileRes = entry.result.clone();
                        fileRes.filePath = mapEntry.getKey();
                        results.put(mapEntry.getKey(), fileRes);
                    }
                }
            }
        }
        return results;
    }

    @Override
    public boolean doUpload() throws Throwable {
        // Exits before anything is hashed; cleanup sets finished so any caller blocked in await is
        // released.
        if (filePaths == null || filePaths.isEmpty()) {
            cleanup();
            notifyFailed("file path list is empty !");
            return false;
        }

        FileUploadInfo fileInfo;
        List<FileUploadInfo> fileInfoList = new ArrayList<FileUploadInfo>();
        List<HttpUploadJob.UploadAddressProvider.UploadFileDescriptor> fileDescriptors = new ArrayList<HttpUploadJob.UploadAddressProvider.UploadFileDescriptor>();
        // Cancellation is checked before each file, because hashing each file means reading all of
        // it.
        Iterator<String> iterator = filePaths.iterator();
        while (iterator.hasNext()) {
            String filePath = iterator.next();
            if (isCanceled()) {
                cleanup();
                notifyCancel();
                return false;
            }
            fileInfo = UploadManager.createUploadInfo(filePath);
            fileInfoList.add(fileInfo);

            HttpUploadJob.UploadAddressProvider.UploadFileDescriptor descriptor = new HttpUploadJob.UploadAddressProvider.UploadFileDescriptor();
            descriptor.fileMd5 = fileInfo.fileMd5;
            descriptor.fileSize = fileInfo.fileSize;
            descriptor.fileName = FileUtil.getFileName(fileInfo.filePath);
            fileDescriptors.add(descriptor);
            md5ByPath.put(filePath, descriptor.fileMd5);
        }

        try {
            // A fixed URL is applied to every file. Otherwise the provider's map is looked up by
            // MD5. A file missing from that map, or every file if the map is null, keeps a null
            // address.
            if (uploadUrl != null) {
                for (FileUploadInfo file : fileInfoList) {
                    file.uploadAddress = new FileUploadAddress();
                    file.uploadAddress.uploadUrls = new ArrayList<String>();
                    file.uploadAddress.uploadUrls.add(uploadUrl);
                }
            } else {
                Map<String, FileUploadAddress> uploadAddressMap = addressProvider.applyUploadAddress(fileDescriptors);
                if (uploadAddressMap != null) {
                    for (FileUploadInfo file : fileInfoList) {
                        file.uploadAddress = uploadAddressMap.get(file.fileMd5);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error("ChunkHttpUploader", "applyUploadAddress exception !", e);
            cleanup();
            notifyFailed("");
            return false;
        }

        // A separate UploadManager, not the shared instance, so sub-jobs run on their own job
        // queue and cleanup can cancel them by id.
        uploadManager = UploadManager.create();
        uploadManager.init(AppContext.getContext());
        String subJobId;
        for (FileUploadInfo info : fileInfoList) {
            if (isCanceled()) {
                cleanup();
                notifyCancel();
                uploadManager = null;
                return false;
            }
            info.bEnableChunckUpload = enableChunkUpload;
            // The batch id is used as caller, which gives ids of the form "batchId#md5", the same
            // ids the sub-jobs report back with.
            subJobId = UploadManager.buildJobId(info, jobId);
            // jobs is keyed by sub-job id, and JobEntry's subJobId field receives that id as well. The
            // entry is put before the sub-job starts, so its first event already finds it.
            jobs.put(subJobId, new JobEntry(subJobId, info));
            uploadManager.upload(info, exceptionHandler, addressProvider, this, jobId);
        }
        // Sub-jobs may all succeed before this point, and their onSuccess calls returned early
        // while submitted was false. Checking once more here publishes in that case.
        submitted = true;
        publishIfAllUploaded();
        await();
        uploadManager = null;
        if (isCanceled()) {
            cleanup();
            notifyCancel();
            return false;
        }
        // Also reached after a sub-job failure ended the wait; that failure was already reported
        // by onFailed.
        return true;
    }

    /**
     * Returns false, with a log line, for a null or empty set, for the first path that does not
     * exist, or for a file of size zero or less.
     */
    static public boolean validateFilePaths(Set<String> filePaths) {
        if (filePaths == null || filePaths.isEmpty()) {
            Logger.warn("HttpUpload", "HttpBatchUploader filePaths can not all be null !");
            return false;
        }

        Iterator<String> iterator = filePaths.iterator();
        while (iterator.hasNext()) {
            String filePath = iterator.next();
            if (!FileUtil.fileExists(filePath)) {
                Logger.warn("HttpUpload", String.format("HttpBatchUploader file not exist ! , path:%s", filePath));
                return false;
            } else {
                long filesize = FileUtil.getFileSize(filePath);
                if (filesize <= 0) {
                    Logger.warn("HttpUpload", "HttpBatchUploader can not upload empty file !");
                    return false;
                }
            }
        }
        return true;
    }

    protected void signalWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Cancels every remaining sub-job through the private manager, if one exists. finished is set
     * before the notify so woken waiters see it and leave their loop.
     */
    protected void cleanup() {
        if (uploadManager != null) {
            for (String jobId : jobs.keySet()) {
                uploadManager.cancel(jobId);
            }
        }
        jobs.clear();
        finished = true;
        signalWaiters();
    }

    public void onProgress(String jobId, int progress) {
        // Unlocked pre-check; it is repeated under the jobs lock because cleanup may clear the map
        // in between.
        if (!jobs.containsKey(jobId)) {
            return;
        }

        synchronized (jobs) {
            JobEntry entry = jobs.get(jobId);
            if (entry == null) {
                return;
            }
            // Converts the sub-job percentage into bytes. For example, a 200-byte file at 50 gives
            // 100 bytes uploaded.
            entry.uploadedBytes = (long) (entry.result.fileSize * progress / 100.0);
            int percent = computeProgress();
            // Only increases are forwarded, so listeners never see the batch percentage go
            // backwards.
            if (percent > lastProgress) {
                lastProgress = percent;
                // 以批量任务的ID上报整体进度
                for (HttpUploadJob.UploadListener l : listeners) {
                    l.onProgress(this.jobId, lastProgress);
                }
            }
        }
    }

    /**
     * Records the UUID for the sub-job and finishes the batch if this was the last missing one.
     */
    public void onSuccess(String uploadJobId, String fileUUID) {
        JobEntry entry = jobs.get(uploadJobId);
        if (entry == null) {
            return;
        }

        entry.result.fileUUID = fileUUID;
        publishIfAllUploaded();
    }

    /**
     * The check-and-set runs under the jobs lock so that only one caller publishes. Waking the
     * waiters and publishing happen outside the lock.
     */
    private void publishIfAllUploaded() {
        synchronized (jobs) {
            if (!submitted || finished || !isAllUploaded()) {
                return;
            }
            finished = true;
        }
        signalWaiters();
        publishBatchSuccess();
    }

    /**
     * Sub-jobs only upload single files, so no batch event arrives here to handle.
     */
    @Override
    public void onBatchSuccess(String uploadId, Map<String, FileUploadResult> result) {
    }

    /**
     * The first failing sub-job triggers cleanup, which cancels the others and clears the map.
     * Later failures find no entry, so failure is reported only once.
     */
    public void onFailed(String jobId, String error) {
        if (jobs.containsKey(jobId)) {
            jobs.remove(jobId);
            cleanup();
            notifyFailed("");
        }
    }

    public void onCancel(String jobId) {

    }

    /**
     * Stops at the first entry with no UUID. The result is true only when every entry was counted,
     * which includes the case of an empty map.
     */
    public boolean isAllUploaded() {
        boolean result = false;
        Iterator<JobEntry> iterator = jobs.values().iterator();
        int count = 0;
        while (iterator.hasNext()) {
            JobEntry entry = iterator.next();
            if (entry.result.fileUUID == null) {
                break;
            }
            ++count;
        }
        if (count == jobs.size()) {
            result = true;
        }
        return result;
    }

    /**
     * getResults waits on finished, which publishIfAllUploaded has already set, so the call
     * returns at once.
     */
    protected void publishBatchSuccess() {
        if (isCanceled()) {
            cleanup();
            notifyCancel();
        } else {
            Logger.info("ChunkHttpUploader", "publish batch upload success event,job:" + jobId);
            state = FileUploadStatus.STATUS_SUCCESS;
            Map<String, FileUploadResult> results = getResults();
            for (HttpUploadJob.UploadListener listener : listeners) {
                listener.onBatchSuccess(jobId, results);
            }
        }
    }

    /**
     * Sums bytes across all sub-jobs. For example, files of 100 and 300 bytes with 50 and 150
     * bytes sent give 200 × 100 / 400 = 50.
     */
    protected int computeProgress() {
        long total = 0;
        long uploaded = 0;
        for (JobEntry entry : jobs.values()) {
            uploaded += entry.uploadedBytes;
            total += entry.result.fileSize;
        }
        return uploaded == 0 || total == 0 ? 0 : (int) (uploaded * 100.0 / total);
    }

    public void setFileFlags(Map<String, Integer> fileFlags) {
        this.fileFlags = fileFlags;
    }

    private final class JobEntry {
        public final String subJobId;
        public FileUploadResult result;
        public long uploadedBytes;

        public JobEntry(String subJobId, FileUploadInfo info) {
            this.subJobId = subJobId;
            result = new FileUploadResult(info);
            uploadedBytes = 0;
        }
    }
}
