/*
 * Prepares local files for upload by starting one background compression job per file and relaying
 * each job's progress, success or failure to an IFilePreHandleNotify. startTask builds a job by
 * file type, records it in runningTask under the job's tag and queues it on the app's background
 * job manager. The jobs report back through the ICompressNotify methods with that tag. Success,
 * failure and both cancel methods remove the tag, so runningTask holds only jobs still in flight.
 */
package com.selroria.bimview4phone.network.projdoc.upload;

import com.selroria.lbcommon.business.piccompress.ICompressNotify;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.FileUtil;
import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.TagConstraint;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FilePreHandleMgr implements ICompressNotify {

    /**
     * Receives every progress, success and failure report; it is set once in the constructor and
     * used without a null check, so it must not be null.
     */
    private IFilePreHandleNotify notify;

    protected String userImageDir;

    /**
     * Maps job tag to job for work not yet finished or cancelled; the concurrent map lets
     * callbacks and cancels remove entries while cancelAllTask iterates over the keys.
     */
    protected Map<String, FilePreHandleJob> runningTask = new ConcurrentHashMap<>();

    public FilePreHandleMgr(String userImageDir, IFilePreHandleNotify notify) {
        this.userImageDir = userImageDir;
        this.notify = notify;
    }

    /**
     * Returns job tag to input info so the caller can match later callbacks, which carry only the
     * tag, to a file; returns null for a null list and an empty map for an empty one.
     */
    public Map<String, DocUploadEntity.FilePreHandleInfo> startTask(List<DocUploadEntity.FilePreHandleInfo> preHandleInfoList) {
        Map<String, DocUploadEntity.FilePreHandleInfo> fileMap = null;

        if (preHandleInfoList != null) {
            fileMap = new ConcurrentHashMap<>();

            // Every path is checked before any job is created, so one missing file throws without
            // starting any job from the list.
            for (DocUploadEntity.FilePreHandleInfo item : preHandleInfoList) {
                if (!FileUtil.fileExists(item.filePath)) {
                    throw new RuntimeException("file not exists");
                }
            }

            for (DocUploadEntity.FilePreHandleInfo info : preHandleInfoList) {
                FilePreHandleJob job = null;

                switch (info.fileType) {
                    case DOC:
                        job = new CompressDocJob(info, this);
                        break;
                    case PHOTO_RAW:
                    case PHOTO_THUMB: {
                        DocUploadEntity.FilePreHandleArg arg = ((DocUploadEntity.FilePreHandleArg) info);
                        // Photo jobs get a freshly built argument so the output paths are derived
                        // under userImageDir; only filePath and fileType come from the input.
                        job = new CompressPhotoJob(makeFilePreHandleArg(arg.filePath, arg.fileType), this);
                        break;
                    }
                    case VIDEO:
                    case VIDEO_THUMB: {
                        DocUploadEntity.VideoPreHandleArg arg = ((DocUploadEntity.VideoPreHandleArg) info);
                        job = new CompressVideoJob(
                                makeVideoPreHandleArg(arg.filePath, arg.coverPath, arg.fileType),
                                this);
                        break;
                    }
                }

                // Registered before the job is queued, so a callback that arrives as soon as the
                // job runs still finds it in runningTask.
                runningTask.put(job.getTag(), job);

                AppContext.getBackgroundJobManager().addJobInBackground(job);

                fileMap.put(job.getTag(), info);
            }
        }

        return fileMap;
    }

    /**
     * An unknown tag is a no-op; otherwise the job manager cancels jobs carrying the tag, the job
     * itself is told through taskCancel, and removal makes a late compressCompleted be ignored.
     */
    public void cancelTask(String tag) {
        if (runningTask.containsKey(tag)) {
            AppContext.getBackgroundJobManager().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                @Override
                public void onCancelled(CancelResult cancelResult) {

                }
            }, TagConstraint.ALL, tag);


            FilePreHandleJob job = runningTask.get(tag);
            if (job != null) {
                job.taskCancel();
            }

            runningTask.remove(tag);
        }
    }

    public void cancelAllTask() {
        for (String key : runningTask.keySet()) {
            AppContext.getBackgroundJobManager().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                @Override
                public void onCancelled(CancelResult cancelResult) {

                }
            }, TagConstraint.ALL, key);

            FilePreHandleJob job = runningTask != null ? runningTask.get(key) : null;
            if (job != null) {
                job.taskCancel();
            }
        }

        runningTask.clear();
    }


    /**
     * For a file name that FileUtil reduces to N, both photo types get thumbFilePath
     * userImageDir/thumb_N.jpeg, PHOTO_THUMB also gets bigFilePath userImageDir/N.jpeg, and other
     * types carry only filePath and fileType.
     */
    public DocUploadEntity.FilePreHandleArg makeFilePreHandleArg(String filePath, DocUploadEntity.DOC_TYPE fileType) {
        DocUploadEntity.FilePreHandleArg arg = new DocUploadEntity.FilePreHandleArg();
        String fileName = FileUtil.getFileNameWithoutExtension(new File(filePath).getName());

        arg.filePath = filePath;
        arg.fileType = fileType;

        if (fileType == DocUploadEntity.DOC_TYPE.PHOTO_RAW ||
                fileType == DocUploadEntity.DOC_TYPE.PHOTO_THUMB) {
            arg.thumbFilePath = userImageDir + File.separator + "thumb_" + fileName + ".jpeg";

            if (fileType == DocUploadEntity.DOC_TYPE.PHOTO_THUMB) {
                arg.bigFilePath = userImageDir + File.separator + fileName + ".jpeg";
            }
        }

        return arg;
    }

    /**
     * For a base name N this derives cover_N.jpeg, thumb_N.mp4 and temp_thumb_N.mp4 under
     * userImageDir; the cover argument is stored as given.
     */
    public DocUploadEntity.VideoPreHandleArg makeVideoPreHandleArg(String filePath, String cover,
                                                                   DocUploadEntity.DOC_TYPE fileType) {
        DocUploadEntity.VideoPreHandleArg arg = new DocUploadEntity.VideoPreHandleArg();
        String fileName = FileUtil.getFileNameWithoutExtension(new File(filePath).getName());

        arg.filePath = filePath;
        arg.coverPath = cover;
        arg.fileType = fileType;
        arg.thumbCoverPath = userImageDir + File.separator + "cover_" + fileName + ".jpeg";
        arg.thumbVideoPath = userImageDir + File.separator + "thumb_" + fileName + ".mp4";
        arg.tempThumbCoverPath = userImageDir + File.separator + "temp_thumb_" + fileName + ".mp4";

        return arg;
    }


    /**
     * Forwarded without consulting runningTask, so progress for a cancelled tag still reaches
     * notify.
     */
    @Override
    public void compressProgress(String tag, int progress) {
        notify.onPreHandleProgress(tag, progress);
    }

    /**
     * The entry is removed before reporting; a tag already gone, such as a cancelled one, produces
     * no callback.
     */
    @Override
    public void compressCompleted(String tag, String md5, String thumbMD5) {
        // report success
        FilePreHandleJob job = runningTask.get(tag);

        if (job != null) {
            runningTask.remove(tag);

            if (job instanceof CompressPhotoJob) {
                CompressPhotoJob photoJob = (CompressPhotoJob) job;
                DocUploadEntity.FilePreHandleResult result = new DocUploadEntity.FilePreHandleResult();

                result.filePath = photoJob.getFilePreHandleArg().filePath;

                // Without a thumbnail hash only filePath, bigFileMD5 and fileType are filled.
                if (thumbMD5 != null) {
                    result.bigFilePath = photoJob.getFilePreHandleArg().bigFilePath;
                    result.thumbFilePath = photoJob.getFilePreHandleArg().thumbFilePath;
                    result.thumbFileMD5 = thumbMD5;
                }

                result.bigFileMD5 = md5;
                result.fileType = photoJob.getFilePreHandleArg().fileType;

                notify.onPreHandleSuccess(tag, result);

            } else if (job instanceof CompressVideoJob) {
                CompressVideoJob videoJob = (CompressVideoJob) job;
                DocUploadEntity.FilePreHandleResult result = new DocUploadEntity.FilePreHandleResult();

                result.filePath = videoJob.getArg().filePath;
                if (thumbMD5 != null) {
                    // For video, the compressed video is reported as bigFilePath and the cover
                    // image as thumbFilePath.
                    result.bigFilePath = videoJob.getArg().thumbVideoPath;
                    result.thumbFilePath = videoJob.getArg().thumbCoverPath;
                    result.thumbFileMD5 = thumbMD5;
                }
                result.bigFileMD5 = md5;
                result.fileType = videoJob.getArg().fileType;

                notify.onPreHandleSuccess(tag, result);

            } else if (job instanceof CompressDocJob) {
                CompressDocJob docJob = (CompressDocJob) job;
                DocUploadEntity.FilePreHandleResult result = new DocUploadEntity.FilePreHandleResult();

                // Documents report no output paths, and thumbMD5 is copied even when null.
                result.filePath = docJob.getArg().filePath;
                result.bigFileMD5 = md5;
                result.thumbFileMD5 = thumbMD5;
                result.fileType = docJob.getArg().fileType;

                notify.onPreHandleSuccess(tag, result);
            }
        }
    }

    /**
     * Unlike compressCompleted, failure reaches notify even for a tag no longer in runningTask.
     */
    @Override
    public void compressFailed(String tag, String reason) {
        if (runningTask.containsKey(tag)) {
            runningTask.remove(tag);
        }

        notify.onPreHandleFailed(tag, reason);
    }
}
