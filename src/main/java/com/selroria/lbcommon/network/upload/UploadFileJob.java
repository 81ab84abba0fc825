/*
 * Base for jobs that upload a set of local files and return their FileMetaInfo keyed by local
 * path. Callers set filePaths with initUploadFiles and optionally the flags, then call
 * startUpload. startUpload hands the batch to UploadManager, with LbUploadAdapter supplying
 * addresses, and blocks until the batch ends. The uploader field is shared with onJobCancled under
 * the object's lock, so a cancel during the upload stops the running batch. renameUUIDFiles can
 * then rename the uploaded files after their server UUIDs.
 */
package com.selroria.lbcommon.network.upload;

import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lubanmobile.entity.BatchUploadParam;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.entity.FileUploadResult;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.upload.BatchUploader;
import com.selroria.lubanmobile.upload.UploadManager;
import com.selroria.lubanmobile.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class UploadFileJob<Result> extends ParamJob<Result> {

    protected BatchUploader uploader;

    protected Set<String> filePaths;

    /**
     * Starts as an empty map so a batch can be built without setUploadFileFlag, which replaces it
     * by reference.
     */
    protected HashMap<String, Integer> fileFlags = new HashMap<>();


    private static final String LOG_TAG = "UploadFileJob";

    public UploadFileJob(Object param) {
        super(param);
    }

    public void initUploadFiles(Set<String> filePaths) {
        this.filePaths = filePaths;
    }

    public void setUploadFileFlag(HashMap<String, Integer> fileFlags) {
        this.fileFlags = fileFlags;
    }

    public Map<String, FileMetaInfo> startUpload(String uploadUrl) {
        return startUpload(uploadUrl, true);
    }

    public Map<String, FileMetaInfo> startUpload(String uploadUrl, boolean canResume) {
        BatchUploader batchUploader;
        // Checking cancellation and publishing uploader under the same lock as onJobCancled means
        // a cancel either prevents the batch or finds it and cancels it.
        synchronized (this) {
            if (isCancelled()) {
                return null;
            }

            uploader = UploadManager.getInstance().batchUpload(
                    new BatchUploadParam(filePaths, uploadUrl, new LbExceptionHandler(), new LbUploadAdapter(), fileFlags, canResume));
            // A local copy is kept because await and getResults run outside the lock while
            // onJobCancled may null the field.
            batchUploader = uploader;
        }
        batchUploader.await();

        Map<String, FileUploadResult> resultMap = null;
        // If a cancel cleared uploader during await, the results are skipped and the method
        // returns null.
        if (uploader != null) {
            resultMap = batchUploader.getResults();
        }
        uploader = null;

        Map<String, FileMetaInfo> mapResult = null;
        if (resultMap != null && !resultMap.isEmpty()) {
            mapResult = new LinkedHashMap<>();
            for (FileUploadResult result : resultMap.values()) {
                FileMetaInfo fileMetaInfo = new FileMetaInfo();
                fileMetaInfo.fileUUID = result.fileUUID;
                fileMetaInfo.fileMD5 = result.fileMd5;
                fileMetaInfo.fileSize = result.fileSize;
                fileMetaInfo.fileName = FileUtil.getFileName(result.filePath);
                mapResult.put(result.filePath, fileMetaInfo);
            }
        }
        return mapResult;
    }

    @Override
    protected void onJobCancled() {
        synchronized (this) {
            if (uploader != null) {
                UploadManager.getInstance().cancel(new String[]{uploader.getJobId()});
                uploader = null;
            }
        }
    }

    public void renameUUIDFiles(Map<String, FileMetaInfo> uploadFiles, String postfix) {
        if(null == uploadFiles || uploadFiles.isEmpty()){
            return;
        }
        for (String path : uploadFiles.keySet()) {
            FileMetaInfo fileMetaInfo = uploadFiles.get(path);
            if(null == fileMetaInfo || null == fileMetaInfo.fileUUID){
                continue;
            }
            // Each file becomes its lowercased UUID in the same directory. A path containing .mp3
            // always gets .mp3, and any other path gets postfix, so UUID AB12 with postfix .jpg
            // gives parent/ab12.jpg.
            boolean isVoiceFile = path.contains(".mp3");
            String destPath = FileUtil.getParentDirectory(path)+File.separator+fileMetaInfo.fileUUID.toLowerCase()+postfix;
            if(isVoiceFile){
                destPath = FileUtil.getParentDirectory(path)+File.separator+fileMetaInfo.fileUUID.toLowerCase()+".mp3";
            }
            //重命名后缀名
            FileUtil.renameFile(path,destPath);
        }
    }
}
