/*
 * Queues file downloads keyed by a tag, which is the file UUID or else the MD5, on a job queue of
 * 1 to 10 consumers, and relays each task's callbacks to registered observers. A request that is
 * queued or running lives in runningJobs. A request whose tag was canceled but whose old task has
 * not yet called back is parked in waitingJobs. The canceled tag stays in canceledTags until the
 * old task reports onCancel, onSuccess or onFailed; that callback clears the tag and queues the
 * parked job for the same tag. initInstance must run before getInstance returns anything but null.
 */
package com.selroria.lubanmobile.download;

import android.content.Context;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.download.FileDownloader.DownloadListener;
import com.selroria.lubanmobile.download.FileDownloader.DownloadOptions;
import com.selroria.lubanmobile.download.FileDownloader.FileMetaProvider;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.handler.FileErrorHandler;
import com.selroria.lubanmobile.job.ConnectivityWatcher;
import com.selroria.lubanmobile.job.JobQueueFactory;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager implements DownloadListener {

    private static final String TAG;

    static {
        TAG = DownloadManager.class.getSimpleName();
    }

    /**
     * Set only by initInstance, so it is null until that first call.
     */
    private static DownloadManager instance;

    /**
     * 获取全局DownloadManager
     *
     * @return DownloadManager
     */
    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Only the first call's context and fileRoot are used; later calls ignore their arguments and
     * return the existing instance.
     */
    public static DownloadManager initInstance(Context context, String fileRoot) {
        if (instance == null) {
            instance = new DownloadManager(context, fileRoot);
        }

        return instance;
    }

    // common root of all files, like: sdcard/luban
    private String fileRoot;

    private JobManager jobManager;

    private List<DownloadListener> observers;

    // running jobs
    private ConcurrentHashMap<String, DownloadJob> runningJobs;

    // waiting jobs
    private ConcurrentHashMap<String, DownloadJob> waitingJobs;

    // tags of canceled jobs that have not finished yet
    private List<String> canceledTags;

    /**
     * Throws before building anything if the context is null or fileRoot is null or empty; the job
     * queue is configured before the maps and lists exist.
     */
    DownloadManager(Context context, String fileRoot) {

        if (context == null || fileRoot == null || fileRoot.isEmpty()) {
            Logger.error(TAG, "input param is invalid!", new Throwable());

            throw new IllegalArgumentException("input param is invalid!");
        }

        setFileRoot(fileRoot);

        configureJobManager(context);

        observers = new CopyOnWriteArrayList<DownloadListener>();

        runningJobs = new ConcurrentHashMap<String, DownloadJob>();
        waitingJobs = new ConcurrentHashMap<String, DownloadJob>();

        canceledTags = new CopyOnWriteArrayList<String>();
    }

    private void configureJobManager(Context context) {
        Configuration configuration = new Configuration.Builder(context)
                // route the job queue's logs through Logger
                .customLogger(new CustomLogger() {
                    @Override
                    public boolean isDebugEnabled() {
                        return Logger.isDebugEnabled();
                    }

                    @Override
                    public void d(String text, Object... args) {
                        Logger.log("FILE_DOWNLOAD_JOBS", String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        Logger.error("FILE_DOWNLOAD_JOBS", String.format(text, args), t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        Logger.error("FILE_DOWNLOAD_JOBS", String.format(text, args));
                    }
                })

                        // minimum number of consumers
                        // if you give 0, it won't start any consumers until a job arrives
                .minConsumerCount(1)

                        // maximum number of consumers
                .maxConsumerCount(10)

                        // < 1 means a new consumer will be added when there is at least 1 job for
                        // someone else in the queue
                        // > 1 means a new consumer will be added when there are at least n jobs for
                        // someone else in the queue
                        // we want a new consumer right away 迅速达到最大同时下载线程数
                .loadFactor(1)

                        // how long should these consumers be kept alive ? 120s
                .consumerKeepAlive(120)

                        // start setId with something related to your application
                        // so if you have multiple JobManager instances in your application, they won't
                        // interfere each other
                        // this is important because this is what identifies jobs in disk.
                .id("downloader")
                .networkUtil(new ConnectivityWatcher(AppContext.getContext()))
                .queueFactory(new JobQueueFactory())

                .build();

        // Jobs reach this manager only through addJobInBackground in enqueue.
        jobManager = new JobManager(context, configuration);
    }

    /**
     * 设置FileRoot
     *
     * @param fileRoot FileRoot,root of all downloaded files, like: sdcard/luban
     */
    public void setFileRoot(String fileRoot) {
        if (fileRoot == null || fileRoot.isEmpty()) {
            Logger.error(TAG, "fileRoot can not set as null or empty!", new Throwable());

            throw new IllegalArgumentException("fileRoot can not set as null or empty!");
        }

        this.fileRoot = fileRoot;
    }

    /**
     * The name is used as finalFileName, so ensureFilePath keeps that path rather than building
     * one under fileRoot.
     */
    public String downloadByName(String finalFileName, FileKeyInfo fileKeyInfo, FileErrorHandler fileErrorHandler, FileMetaProvider fileMetaProvider) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.finalFileName = finalFileName;
        fileInfo.fileKeyInfo = fileKeyInfo;

        return downloadByInfo(fileInfo, fileErrorHandler, fileMetaProvider);
    }

    public String downloadByInfo(FileInfo fileInfo, FileErrorHandler fileErrorHandler, FileMetaProvider fileMetaProvider) {
        return downloadByInfoWithTag(fileInfo, fileErrorHandler, fileMetaProvider, null, null);
    }

    /**
     * 根据FileInfo请求下载
     *
     * @param fileInfo        FileInfo描述下载目标文件
     * @param fileErrorHandler FileErrorHandler异常处理
     * @param fileMetaProvider    FileMetaProvider设置可选参数
     * @param tag             自定义任务标签，用来判断该任务是否已经存在，如null则自动生成
     * @param downloadOptions   DownloadOptions 允许下载选项
     * @return 返回任务标签，可以根据标签获取任务
     */
    public String downloadByInfoWithTag(FileInfo fileInfo, FileErrorHandler fileErrorHandler,
                                        FileMetaProvider fileMetaProvider, String tag,
                                        DownloadOptions downloadOptions) {
        // ensureFilePath may fill in fileInfo.finalFileName, so the caller's FileInfo object is
        // changed even when the request turns out to be a duplicate.
        if (!FileDownloader.isValidFileInfo(fileInfo) || !ensureFilePath(fileInfo)) {
            Logger.error(TAG, "input param is invalid!", new Throwable());

            throw new IllegalArgumentException("input param is invalid!");
        }

        // Tag order is the key info UUID, then the meta info UUID, then the MD5. Example: with key
        // UUID null, meta UUID "u1" and MD5 "m1", the tag is "u1".
        if (tag == null || tag.isEmpty()) {
            String fileUUID = null;
            if (fileInfo.fileKeyInfo != null) {
                fileUUID = fileInfo.fileKeyInfo.fileUUID;
            }

            if (fileUUID == null && fileInfo.fileMetaInfo.fileUUID != null) {
                fileUUID = fileInfo.fileMetaInfo.fileUUID;
            }

            String fileMD5 = null;
            if (fileInfo.fileMetaInfo != null) {
                fileMD5 = fileInfo.fileMetaInfo.fileMD5;
            }
            tag = chooseJobTag(fileUUID, fileMD5);
        }

        // 检测是否有相同的下载任务，当该请求是已运行任务时，不再重新执行请求
        if (runningJobs.containsKey(tag)) {
            Logger.log(TAG, "job " + tag + " is already running!");

            return tag;
        }

        FileDownloader task = new FileDownloader(tag, fileInfo);
        // Registers the manager as the task's listener, so the task's callbacks reach the methods
        // below and are fanned out from there.
        task.addObserver(this);
        task.setExceptionHandler(fileErrorHandler);
        task.setAdapter(fileMetaProvider);
        task.setOptions(downloadOptions);

        return enqueue(tag, new DownloadJob(task, tag));
    }

    /**
     * Looks in runningJobs first, then waitingJobs. Returns null for unknown tags and for canceled
     * tags with nothing parked.
     */
    public FileDownloader getTask(String tag) {
        DownloadJob job = runningJobs.get(tag);
        if (job == null) {
            job = waitingJobs.get(tag);
        }

        return job != null ? job.getTask() : null;
    }

    /**
     * 根据tags取消正在执行或等待执行的下载任务
     *
     * @param tags 待取消任务的标签
     */
    public void cancel(String... tags) {
        List<String> cancelList = new ArrayList<String>();

        for (String tag : tags) {
            cancelList.add(tag);
        }

        cancel(cancelList);
    }

    /**
     * Each tag is handled on its own. A running job is canceled, a parked job is dropped, and
     * anything else is only logged. Duplicate tags in the list fall into the "already canceled"
     * branch on their second pass.
     */
    public void cancel(List<String> cancelList) {
        for (String tag : cancelList) {
            DownloadJob job = runningJobs.get(tag);
            if (job != null) {
                FileDownloader task = job.getTask();
                // Uses the same lock as finishJob. The recheck skips the cancel if finishJob
                // already removed this job, or if another job now holds the tag.
                synchronized (task) {
                    if (runningJobs.get(tag) == job) {
                        task.cancel();
                        // The tag stays here until onCancel, or until onSuccess or onFailed finds
                        // the job already taken, so a new request for it is parked instead of
                        // running beside the exiting download. It is added before the removal.
                        canceledTags.add(tag);
                        runningJobs.remove(tag);
                    }
                }
            } else if (waitingJobs.containsKey(tag)) {
                Logger.log(TAG, "download job:" + tag + " is waiting to run,cancel it directly!");

                // A parked job is dropped without any callback to observers, since its task never
                // started.
                waitingJobs.remove(tag);
            } else if (canceledTags.contains(tag)) {
                Logger.log(TAG, "download job:" + tag + " has be canceled already!");
            } else {
                Logger.log(TAG, "download job:" + tag + " is not existed!");
            }
        }
    }

    /**
     * Null throws an exception; an observer that is already registered is not added twice, so it
     * gets each callback only once.
     */
    public void addObserver(DownloadListener observer) {
        if (observer == null) {
            Logger.error(TAG, "observer is null!", new Throwable());

            throw new IllegalArgumentException("observer is null!");
        }

        if (!observers.contains(observer)) {
            observers.add(observer);
        } else {
            Logger.log(TAG, "observer:" + observer + " is existed!");
        }
    }

    public void removeObserver(DownloadListener observer) {
        if (observer == null) {
            Logger.error(TAG, "observer is null!", new Throwable());

            throw new IllegalArgumentException("observer is null!");
        }

        if (observers.contains(observer)) {
            observers.remove(observer);
        } else {
            Logger.log(TAG, "observer:" + observer + " is not existed!");
        }
    }

    @Override
    public void onApplyDownloadSuccess(String jobTag, FileMetaInfo fileMetaInfo) {
        // Observers are called in registration order. The copy-on-write list lets an observer add
        // or remove observers during a callback without disturbing the loop in progress.
        for (DownloadListener downloadListener : observers) {
            downloadListener.onApplyDownloadSuccess(jobTag, fileMetaInfo);
        }
    }

    @Override
    public void onProgress(String jobTag, int progress) {
        for (DownloadListener observer : observers) {
            observer.onProgress(jobTag, progress);
        }
    }

    @Override
    public void onSuccess(String jobTag, FileInfo fileInfo) {
        for (DownloadListener downloadListener : observers) {
            downloadListener.onSuccess(jobTag, fileInfo);
        }

        // Runs after every observer has been told, so the job stays visible through getTask during
        // the callbacks.
        finishJob(jobTag);
    }

    @Override
    public void onFailed(String jobTag, String error) {
        for (DownloadListener downloadListener : observers) {
            downloadListener.onFailed(jobTag, error);
        }

        finishJob(jobTag);
    }

    // Removes a finished job under its task's lock. If cancel took it first, no onCancel will
    // clear the tag, so it is cleared here.
    private void finishJob(String jobTag) {
        // If this job is still in runningJobs, the finish is normal: it is removed and nothing
        // waits on its tag. Example: after cancel("a"), a new request for "a" is parked. When the
        // old task reports onFailed, "a" is missing from runningJobs, so the tag is cleared and
        // the parked job is queued.
        DownloadJob job = runningJobs.get(jobTag);
        if (job != null) {
            synchronized (job.getTask()) {
                if (runningJobs.remove(jobTag, job)) {
                    return;
                }
            }
        }

        canceledTags.remove(jobTag);

        startWaitingJob(jobTag);
    }

    @Override
    public void onCancel(String jobTag) {
        for (DownloadListener downloadListener : observers) {
            downloadListener.onCancel(jobTag);
        }

        // Clearing comes first because enqueue parks the job again while the tag is still in
        // canceledTags.
        canceledTags.remove(jobTag);

        startWaitingJob(jobTag);
    }

    // 下载任务标签为fileUUID，没有则为fileMD5
    public static String chooseJobTag(String fileUUID, String fileMD5) {
        String tag;

        if (fileUUID != null) {
            tag = fileUUID;
            Logger.log(TAG, "use fileUUID as job tag:" + fileUUID);
        } else {
            Logger.log(TAG, "use fileMD5 as job tag:" + fileMD5);

            tag = fileMD5;
        }

        return tag;
    }

    private void startWaitingJob(String tag) {
        if (!waitingJobs.containsKey(tag)) {
            return;
        }

        DownloadJob job = waitingJobs.get(tag);
        // Removed before enqueue so that the job is never held in both maps.
        waitingJobs.remove(tag);

        enqueue(tag, job);
    }

    private String enqueue(String tag, DownloadJob job) {
        // While the old task with this tag is still exiting, the new job waits. Otherwise it is
        // marked running and handed to the queue.
        if (canceledTags.contains(tag)) {
            Logger.log(TAG, "previous job " + tag + " is exiting,new job may be delay executing to avoid some conflict!");

            // ConcurrentHashMap.contains tests values, so this asks whether this same job object
            // is already parked. A different job under the tag overwrites the parked one.
            if (!waitingJobs.contains(job)) {
                waitingJobs.put(tag, job);
            }
        } else {
            // Put before the job is added, so that callbacks from the job find it in runningJobs;
            // finishJob relies on that to tell a normal finish from a canceled one.
            runningJobs.put(tag, job);

            jobManager.addJobInBackground(job);
        }

        return tag;
    }

    /**
     * Keeps a non-empty finalFileName as given. Otherwise it builds one under fileRoot from the
     * meta info's MD5 and file-name extension, or from the key info's UUID when there is no meta
     * info. Example: root "sdcard/luban", MD5 "abc", and extension "mp4" give
     * "sdcard/luban/abc.mp4". It returns false only when fileRoot is empty.
     */
    private boolean ensureFilePath(FileInfo fileInfo) {
        assert fileInfo != null;

        if (fileInfo.finalFileName == null || fileInfo.finalFileName.isEmpty()) {
            if (fileRoot == null || fileRoot.isEmpty()) {
                Logger.error(TAG, "fileRoot can not be null or empty while ensureFilePath!", new Throwable());
                return false;
            }

            if (fileInfo.fileMetaInfo != null) {
                String fileExtension = FileUtil.getFileExtension(fileInfo.fileMetaInfo.fileName);

                fileInfo.finalFileName = fileRoot + File.separator + fileInfo.fileMetaInfo.fileMD5 + "." + fileExtension;
            } else {
                fileInfo.finalFileName = fileRoot + File.separator + fileInfo.fileKeyInfo.fileUUID;
            }
        }

        return true;
    }
}
