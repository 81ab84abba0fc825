/*
 * Prepares a video and its cover for upload. preHandle first builds the cover thumbnail. It then
 * reuses a stored result, hashes the original as it is, or runs FFmpeg twice: a probe whose output
 * lines give the bitrate, then a re-encode when that bitrate exceeds 1024. FFmpeg reports through
 * asynchronous callbacks, so preHandle blocks on a SyncEvent until a callback or taskCancel
 * signals it. Completed hashes are saved in ModelCfg, keyed by path and modification time.
 */
package com.selroria.bimview4phone.network.projdoc.upload;

import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.d;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.google.gson.Gson;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.lbcommon.business.piccompress.ICompressNotify;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.sync.SyncEvent;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ModelCfg;
import com.selroria.mylubancommon.database.ModelCfgDao;

import java.io.File;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompressVideoJob extends FilePreHandleJob {
    private ICompressNotify notify;

    private DocUploadEntity.VideoPreHandleArg arg;

    public DocUploadEntity.VideoPreHandleArg getArg() {
        return arg;
    }

    /**
     * Created anew in each preHandle before fFmpeg is assigned, so it is never null whenever
     * taskCancel finds fFmpeg set.
     */
    private SyncEvent event;
    /**
     * Assigned only on the FFmpeg path; taskCancel treats a non-null value as a run that may need
     * killing.
     */
    private FFmpeg fFmpeg;
    private boolean isPreSucc;
    private int mPro;
    /**
     * Set by the probe's onProgress when the bitrate exceeds 1024, and read in the probe's
     * onFinish to start the re-encode.
     */
    private boolean needPress;
    /**
     * Set once the probe has reported a low-bitrate video as complete, so the probe's onFinish
     * does not also report failure.
     */
    private boolean probeDone;

    public CompressVideoJob(Object arg, ICompressNotify notify) {
        super(null);
        this.notify = notify;
        this.arg = (DocUploadEntity.VideoPreHandleArg) arg;
        // The clip length read here is the divisor for re-encode progress; a value of 0 suppresses
        // progress updates.
        duration = BvPhoneTool.getAudioDurationSeconds(this.arg.filePath);
    }

    @Override
    void preHandle() {
        // Both cancel states are checked: the inherited isCancelled() and the isCancel flag that
        // taskCancel sets.
        if (isCancelled() || isCancel) {
            return;
        }
        Log.d("CompressVideoJob", "preHandle 111111");
        event = new SyncEvent();
        // Same tag scheme as the photo job: the MD5 of the file path followed by the type ordinal.
        String errorTag = Md5Utils.md5(arg.filePath + arg.fileType.ordinal());
        // coverPath is both source and big output, but the big step runs only for PHOTO_THUMB, so
        // for video types only the cover thumbnail at thumbCoverPath is written.
        final boolean isSucc = CompressPhotoJob.compressPictureWrapper(arg.coverPath, arg.coverPath, arg.thumbCoverPath, arg.fileType);
        Log.d("CompressVideoJob", "preHandle 22222 + isSucc = " + isSucc + "   filePath = " + arg.filePath);
        if (!isSucc) {
            notify.compressFailed(getTag(), errorTag);
        } else {
            // Checked again after the cover work, before any hashing or FFmpeg run starts.
            if (isCancelled() || isCancel) {
                return;
            }
            // Example key: "/v.mp4" last modified at 1700000000000 hashes "/v.mp4_1700000000000",
            // the same string saveCompressRecord stores. Touching or replacing the file changes
            // the key and misses the record. A hit reports the stored hashes with no progress call
            // and skips FFmpeg.
            if (arg.fileType == DocUploadEntity.DOC_TYPE.VIDEO_THUMB) {
                File file = new File(arg.filePath);
                long time = file.lastModified();
                String key = Md5Utils.md5(arg.filePath + "_" + time);
                CompressVideoJob.VideoThumbInfo thumbInfo = findRecord(key);
                if (thumbInfo != null) {
                    notify.compressCompleted(getTag(), thumbInfo.videoMd5, thumbInfo.coverMd5);
                    return;
                }
            }
            // VIDEO is uploaded unchanged: thumbVideoPath is pointed at the original, and no
            // FFmpeg run or record is made.
            if (arg.fileType == DocUploadEntity.DOC_TYPE.VIDEO) {
                arg.thumbVideoPath = arg.filePath;
                final String bigfileMd5 = Md5Utils.getFileMd5(arg.thumbVideoPath);
                final String smallfileMd5 = Md5Utils.getFileMd5(arg.thumbCoverPath);
                notify.compressCompleted(getTag(), bigfileMd5, smallfileMd5);
            } else {
                fFmpeg = FFmpeg.getInstance(AppContext.getContext());
                // With only an input and no output file, FFmpeg prints the stream details and then
                // exits with an error. So onFailure is only logged, and onFinish decides the
                // outcome.
                String[] cmd = new String[2];
                cmd[0] = "-i";
                cmd[1] = arg.filePath;
                try {
                    // Probe the bitrate first; only videos above 1024 kb/s are re-encoded
                    fFmpeg.execute(cmd, new d() {
                        @Override
                        public void onFailure(String s) {
                            Log.d("CompressVideoJob", "pre onFailure  = " + s);
                        }

                        @Override
                        public void onSuccess(String s) {
                            Log.d("CompressVideoJob", "pre onSuccess  = " + s);
                        }

                        @Override
                        public void onProgress(String s) {
                            // Example: "Stream #0:0(und): Video: h264, 1920x1080, 2500 kb/s, 30
                            // fps" is cut before the first "kb/s", and the text after the last
                            // comma gives "2500". A line with no comma before kb/s, or a rate that
                            // is not an integer, is skipped, including by the empty catch.
                            if (s.contains("Stream #0:0") && s.contains("kb/s")) {
                                String sub = s.substring(0, s.indexOf("kb/s"));
                                int index = sub.lastIndexOf(",");
                                if (index != -1) {
                                    String rate = sub.substring(index + 1, sub.length()).trim();
                                    try {
                                        Integer radis = Integer.valueOf(Integer.parseInt(rate));
                                        // The re-encode is not started here; it waits for the
                                        // probe's onFinish, after the probe process has ended.
                                        if(radis > 1024){
                                            needPress = true;
                                            return;
                                        }
                                        // Low-bitrate path: the original is reported as the video
                                        // with 100% progress and a saved record. probeDone then
                                        // keeps onFinish quiet, and the signal releases
                                        // preHandle's await.
                                        arg.thumbVideoPath = arg.filePath;
                                        final String bigfileMd5 = Md5Utils.getFileMd5(arg.thumbVideoPath);
                                        final String smallfileMd5 = Md5Utils.getFileMd5(arg.thumbCoverPath);
                                        notify.compressProgress(getTag(), 100);
                                        notify.compressCompleted(getTag(), bigfileMd5, smallfileMd5);
                                        saveCompressRecord(bigfileMd5, smallfileMd5);
                                        probeDone = true;
                                        event.signal();
                                    }catch (Exception e){

                                    }
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            Log.d("CompressVideoJob", "pre onStart  = ");
                        }

                        @Override
                        public void onFinish() {
                            Log.d("CompressVideoJob", "pre onFinish  = ");
                            // Three outcomes. needPress starts the re-encode, whose callbacks
                            // later signal. probeDone means completion was already reported.
                            // Otherwise no usable bitrate line was seen, so failure is reported
                            // and the wait is released.
                            if (needPress) {
                                pressV(fFmpeg);
                            } else if (!probeDone) {
                                notify.compressFailed(getTag(), Md5Utils.md5(arg.filePath + arg.fileType.ordinal()));
                                event.signal();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("CompressVideoJob", "pre Exception  = " + e.getMessage());
                    notify.compressFailed(getTag(), errorTag);
                    return;
                }
                // Blocks the job thread until a probe or re-encode callback, or taskCancel, calls
                // signal.
                event.await();
            }
        }
    }

    @Override
    protected void onCancel() {
        super.onCancel();
    }

    /**
     * Serialized with Gson into ModelCfg's value; the constructor takes the cover hash first, the
     * reverse of saveCompressRecord's parameter order.
     */
    public static class VideoThumbInfo {
        public String coverMd5;
        public String videoMd5;

        public VideoThumbInfo(String coverMd5, String videoMd5) {
            this.coverMd5 = coverMd5;
            this.videoMd5 = videoMd5;
        }
    }

    /**
     * Sets isCancel so the later checks in preHandle stop it. When FFmpeg was started, kills the
     * process, releases the waiting preHandle and deletes the partial re-encode output at
     * tempThumbCoverPath.
     */
    @Override
    public void taskCancel() {
        super.taskCancel();
        isCancel = true;
        if (fFmpeg != null) {
            fFmpeg.killRunningProcesses();
            event.signal();
            String tempPicPath = arg.tempThumbCoverPath;
            if (FileUtil.fileExists(tempPicPath)) {
                FileUtil.deleteFile(tempPicPath);
            }
        }

    }

    /**
     * The key set through setKey is built the same way as the key preHandle looks up. The model
     * file UUID is a random, unique MD5.
     */
    private void saveCompressRecord(String videoMd5, String coverMd5) {
        ModelCfgDao modelCfgDao = DaoManager.getInstance().getModelCfgDao();
        ModelCfg record = new ModelCfg();
        File file = new File(arg.filePath);
        long time = file.lastModified();
        String result = arg.filePath + "_" + time;
        record.setKey(Md5Utils.md5(result));
        Gson gson = new Gson();
        // coverMd5 goes first to match the VideoThumbInfo constructor, so stored videoMd5 holds
        // the big-file hash passed in.
        record.setValue(gson.toJson(new CompressVideoJob.VideoThumbInfo(coverMd5, videoMd5)));
        record.setModelFileUuid(Md5Utils.md5(UUID.randomUUID().toString()));
        // Inserted as a new row; an existing record is not looked up first.
        modelCfgDao.insert(record);
    }

    /**
     * Returns the stored hashes only when a record matches the key and a file already exists at
     * thumbVideoPath; otherwise it returns null, and preHandle goes on to FFmpeg.
     */
    private CompressVideoJob.VideoThumbInfo findRecord(String key) {
        ModelCfg record = DaoManager.getInstance().getModelCfgDao().queryBuilder()
                .where(ModelCfgDao.Properties.key.eq(key))
                .unique();
        if (record != null && FileUtil.fileExists(arg.thumbVideoPath)) {
            String json = record.getValue();
            Gson gson = new Gson();
            CompressVideoJob.VideoThumbInfo thumbInfo = gson.fromJson(json, CompressVideoJob.VideoThumbInfo.class);
            return thumbInfo;
        }
        return null;
    }

    /**
     * Compared with FFmpeg's time= values after they are converted to seconds, so percentages are
     * right only if this is in seconds too.
     */
    private int duration;

    /**
     * Re-encodes on one thread with libx264 at CRF 30, the superfast preset and libmp3lame audio,
     * overwriting via -y into tempThumbCoverPath. The output is renamed onto thumbVideoPath only
     * after success.
     */
    private void pressV(FFmpeg fFmpeg) {
        String[] cmd = new String[14];
        cmd[0] = "-threads";
        cmd[1] = "1";
        cmd[2] = "-i";
        cmd[3] = arg.filePath;
        cmd[4] = "-c:v";
        cmd[5] = "libx264";
        cmd[6] = "-crf";
        cmd[7] = "30";
        cmd[8] = "-preset";
        cmd[9] = "superfast";
        cmd[10] = "-y";
        cmd[11] = "-acodec";
        cmd[12] = "libmp3lame";
        cmd[13] = arg.tempThumbCoverPath;
        try {
            fFmpeg.execute(cmd, new d() {
                @Override
                public void onFailure(String s) {
                    Log.d("CompressVideoJob", "onFailure  = " + s);
                    // The signal comes before the notify and cleanup, so preHandle may return
                    // while this callback is still reporting.
                    event.signal();
                    notify.compressFailed(getTag(), Md5Utils.md5(arg.filePath + arg.fileType.ordinal()));
                    if (FileUtil.fileExists(arg.tempThumbCoverPath)) {
                        FileUtil.deleteFile(arg.tempThumbCoverPath);
                    }
                }

                @Override
                public void onSuccess(String s) {
                    Log.d("CompressVideoJob", "onSuccess  = " + s);
                    event.signal();
                    // The rename moves the re-encoded temp file onto thumbVideoPath; if it fails,
                    // the upload is reported as failed.
                    if (FileUtil.renameFile(arg.tempThumbCoverPath, arg.thumbVideoPath)) {
                        isPreSucc = true;
                        long newSize = FileUtil.getFileSize(arg.thumbVideoPath);
                        long oldSize = FileUtil.getFileSize(arg.filePath);
                        // If re-encoding made the file bigger, the original is uploaded instead;
                        // for example, 8 MB in and 9 MB out hashes and reports filePath.
                        if (newSize > oldSize) {
                            arg.thumbVideoPath = arg.filePath;
                        }
                        final String bigfileMd5 = Md5Utils.getFileMd5(arg.thumbVideoPath);
                        final String smallfileMd5 = Md5Utils.getFileMd5(arg.thumbCoverPath);
                        notify.compressProgress(getTag(), 100);
                        notify.compressCompleted(getTag(), bigfileMd5, smallfileMd5);
                        saveCompressRecord(bigfileMd5, smallfileMd5);
                    } else {
                        notify.compressFailed(getTag(), Md5Utils.md5(arg.filePath + arg.fileType.ordinal()));
                    }
                }

                @Override
                public void onProgress(String s) {
                    Log.d("CompressVideoJob", "onProgress  = " + s);
                    // Example: "time=00:01:30.50" gives 0*3600 + 1*60 + 30.5 = 90.5 seconds; with
                    // a duration of 181 the progress is (int)(90.5/181*100) = 50, capped at 100.
                    Pattern p = Pattern.compile("(?<=time=)[\\d:.]*");
                    String matchTime = new Scanner(s).findWithinHorizon(p, 0);
                    if (matchTime != null) {
                        String[] times = matchTime.split(":");
                        if (duration == 0) {

                        } else {
                            float progresstime = Integer.parseInt(times[0]) * 3600
                                    + Integer.parseInt(times[1]) * 60
                                    + Float.parseFloat(times[2]);
                            int progress = (int) (progresstime / duration * 100);
                            if (progress > 100) {
                                progress = 100;
                            }
                            notify.compressProgress(getTag(), progress);
                        }

                    }
                }

                @Override
                public void onStart() {
                    Log.d("CompressVideoJob", "onStart  = ");
                }

                @Override
                public void onFinish() {
                }
            });

        } catch (FFmpegCommandAlreadyRunningException e) {
            // A second command while one is still running ends here; failure is reported and the
            // wait is released, so preHandle can return.
            e.printStackTrace();
            Log.d("CompressVideoJob", "FFmpegCommandAlreadyRunningException  = " + e.getMessage());
            notify.compressFailed(getTag(), Md5Utils.md5(arg.filePath + arg.fileType.ordinal()));
            event.signal();
        }
    }
}
