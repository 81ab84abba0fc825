/*
 * Tracks files bound to doc data through three stages: local pre-handling of each file, a batch
 * file upload, and a job that saves the doc record with the returned file UUIDs. startUpload and
 * restartUpload put items in mapPreHandle keyed by local path. onPreHandleSuccess moves them into
 * mapUpload keyed by upload job id, and onBatchSuccess starts one UploadDocJob per item, tracked
 * in savingJobs, whose result returns through onEventMainThread. Each state change is written
 * through DocUploadDBHelper and published via publishUploadEvent, which posts to the main looper
 * so handleMessage notifies IDocUploadObserver instances on the main thread. The maps are
 * concurrent collections shared by callers and callback threads.
 */
package com.selroria.bimview4phone.network.projdoc.upload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.selroria.bimview4phone.events.DocUploadEvent;
import com.selroria.bimview4phone.jobs.UploadDocJob;
import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.upload.LbUploadAdapter;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.entity.FileUploadResult;
import com.selroria.lubanmobile.upload.HttpUploadJob;
import com.selroria.lubanmobile.upload.UploadManager;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.mylubancommon.database.DocUploadRecord;
import com.selroria.mylubancommon.path.StorageHelper;
import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.TagConstraint;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The single instance is both the pre-handle callback target and an UploadManager listener, so
 * every task's callbacks reach the same maps.
 */
public class DocUploadMgr implements Handler.Callback,IFilePreHandleNotify, HttpUploadJob.UploadListener {
    /**
     * Built in the constructor and handed to each UploadDocJob, so this manager receives that
     * job's UploadDocResult.
     */
    private EventBus eventBus;
    private static DocUploadMgr _instance;
    /**
     * Copy-on-write so handleMessage can iterate while observers are added or removed.
     */
    private List<IDocUploadObserver> mObservers = new CopyOnWriteArrayList<>();
    /**
     * Local file path to the items still waiting for that file to be pre-handled; one file can
     * carry several items with different doc data.
     */
    private Map<String,List<DocUploadEntity.DocUploadItem>> mapPreHandle = new ConcurrentHashMap<>();
    /**
     * Upload job id returned by UploadManager to the items whose files that job sends; items stay
     * here through the save job until SUCCESS or FAIL is handled.
     */
    private Map<String,List<DocUploadEntity.DocUploadItem>> mapUpload = new ConcurrentHashMap<>();
    /**
     * Pre-handle task key returned by FilePreHandleMgr.startTask to the argument it was started
     * with, used to trace callbacks back to a file path.
     */
    private Map<String,DocUploadEntity.FilePreHandleInfo> mapPreHandleRelation = new ConcurrentHashMap<>();
    /**
     * Tag of each queued UploadDocJob; the same tag is stored in the item's jobTag so cancelUpload
     * can cancel the job.
     */
    private Map<String,UploadDocJob> savingJobs = new ConcurrentHashMap<>();
    /**
     * Pre-handle output goes under the image cache path, and results come back to this instance
     * through IFilePreHandleNotify.
     */
    private FilePreHandleMgr filePreHandleMgr = new FilePreHandleMgr(StorageHelper.getImageCachePath(), this);
    private static final String TAG = "DocUploadMgr";
    /**
     * Handler bound to the main looper with this class as its callback.
     */
    private Handler mMainHandler;

    /**
     * Lazily creates the shared instance with double-checked locking on the class.
     */
    public static DocUploadMgr getInstance(){
        if (_instance == null) {
            synchronized (DocUploadMgr.class) {
                if (_instance == null) {
                    _instance = new DocUploadMgr();
                }
            }
        }

        return _instance;
    }

    /**
     * Only clears the reference so the next getInstance builds a new manager; the listener and bus
     * registrations made in the constructor are not undone here.
     */
    public static void free() {
        if (_instance != null) {
            synchronized (DocUploadMgr.class) {
                _instance = null;
            }
        }
    }
    /**
     * Duplicate registrations are ignored, so each observer gets each event once.
     */
    public void addObserver(IDocUploadObserver observer) {
        if(!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    /**
     * Removing an observer that is not registered does nothing.
     */
    public void removeObserver(IDocUploadObserver observer) {
        if(mObservers.contains(observer)) {
            mObservers.remove(observer);
        }
    }

    /**
     * Private; getInstance is the entry point. Registering with UploadManager here means every
     * batch upload's progress, success and failure callbacks arrive at this instance.
     */
    private DocUploadMgr() {
        mMainHandler = new Handler(Looper.getMainLooper(), this);
        UploadManager.getInstance().addListener(this);

        // 注册事件
        eventBus = EventBus.builder().build();
        // Registers onEventMainThread, which greenrobot EventBus delivers on the main thread, for
        // the UploadDocResult posts of the save jobs.
        eventBus.register(this);

    }

    /**
     * Queues each file for pre-handling and returns the new items. Returns null for null input, no
     * files or missing doc data. Synchronized with the job threads' pre-handle and upload
     * callbacks: a task that ends before its entries are recorded here would otherwise be lost.
     */
    public synchronized List<DocUploadEntity.DocUploadItem> startUpload(DocUploadEntity.DocUploadInfo docUploadInfo) {
        List<DocUploadEntity.DocUploadItem> result = null;
        if (docUploadInfo == null || docUploadInfo.filePaths == null || docUploadInfo.filePaths.isEmpty() || docUploadInfo.docData == null)
            return result;

        // One timestamp shared as optTime by every item built in this call.
        final long currTs = System.currentTimeMillis();
        result = new CopyOnWriteArrayList<>();
        List<DocUploadRecord> listUploadRecords = new CopyOnWriteArrayList<>();
        // The first pass builds records and items; the second starts pre-handle tasks. Records go
        // to the database in one call between them, so a record exists before any pre-handle
        // callback updates it.
        for (DocUploadEvent.UploadFile uploadFile : docUploadInfo.filePaths) {
            String filePath = uploadFile.localPath;
            // A file whose path, type and doc data already sit in an upload job is skipped in both
            // passes.
            if (HasExistedInMapUpload(filePath, uploadFile.fileType.ordinal(), docUploadInfo.docData)) {
                continue;
            }
            // The same file is already waiting for pre-handling; the new item joins that list
            // unless one with the same doc data id (MD5 of docData) is already there.
            if (mapPreHandle.containsKey(filePath) && !mapPreHandle.get(filePath).isEmpty()) {
                List<DocUploadEntity.DocUploadItem> mappedItems = mapPreHandle.get(filePath);
                boolean bHas = false;
                for (DocUploadEntity.DocUploadItem docUploadItem : mappedItems) {
                    if (docUploadItem.getDocDataId().equals(Md5Utils.md5(docUploadInfo.docData)))
                        bHas = true;
                }
                if (!bHas) {
                    DocUploadRecord docUploadRecord = makeUploadRecord(uploadFile.fileName, filePath, uploadFile.coverPath, uploadFile.fileType.ordinal(), docUploadInfo.docData);
                    listUploadRecords.add(docUploadRecord);

                    DocUploadEntity.DocUploadItem docUploadItem1 = makeUploadItemByUploadRecord(docUploadRecord, currTs);
                    mappedItems.add(docUploadItem1);
                    result.add(docUploadItem1);
                }
            } else {
                // First item for this path; a new list is created and registered under the path.
                DocUploadRecord docUploadRecord = makeUploadRecord(uploadFile.fileName, filePath, uploadFile.coverPath, uploadFile.fileType.ordinal(), docUploadInfo.docData);
                listUploadRecords.add(docUploadRecord);

                List<DocUploadEntity.DocUploadItem> mappedItems = new CopyOnWriteArrayList<>();
                DocUploadEntity.DocUploadItem docUploadItem1 = makeUploadItemByUploadRecord(docUploadRecord, currTs);
                mappedItems.add(docUploadItem1);
                result.add(docUploadItem1);
                mapPreHandle.put(filePath, mappedItems);
            }
        }

        // All new records are written in one call after the loop.
        DocUploadDBHelper.insertUploadRecord2DB(listUploadRecords);

        // Second pass: one pre-handle task per file not already uploading, with the argument class
        // chosen by file type.
        for (DocUploadEvent.UploadFile uploadFile : docUploadInfo.filePaths) {
            if (HasExistedInMapUpload(uploadFile.localPath, uploadFile.fileType.ordinal(), docUploadInfo.docData)) {
                continue;
            }
            List<DocUploadEntity.FilePreHandleInfo> preHandleInfo = new ArrayList<>();

            // DOC uses the base FilePreHandleInfo, photos FilePreHandleArg, and videos
            // VideoPreHandleArg, which also carries the cover path; any other type adds nothing,
            // so startTask gets an empty list.
            switch (uploadFile.fileType) {
                case DOC: {
                    DocUploadEntity.FilePreHandleInfo preHandleArg1 = new  DocUploadEntity.FilePreHandleInfo();
                    preHandleArg1.filePath = uploadFile.localPath;
                    preHandleArg1.fileType = uploadFile.fileType;
                    preHandleInfo.add(preHandleArg1);
                    break;
                }
                case PHOTO_RAW:
                case PHOTO_THUMB:
                    DocUploadEntity.FilePreHandleArg preHandleArg1 = new  DocUploadEntity.FilePreHandleArg();
                    preHandleArg1.filePath = uploadFile.localPath;
                    preHandleArg1.fileType = uploadFile.fileType;
                    preHandleInfo.add(preHandleArg1);
                    break;
                case VIDEO_THUMB:
                case VIDEO: {
                    DocUploadEntity.VideoPreHandleArg videoPreHandleArg = new DocUploadEntity.VideoPreHandleArg();
                    videoPreHandleArg.filePath = uploadFile.localPath;
                    videoPreHandleArg.fileType = uploadFile.fileType;
                    videoPreHandleArg.coverPath = uploadFile.coverPath;
                    preHandleInfo.add(videoPreHandleArg);
                    break;
                }
            }

            Map<String,DocUploadEntity.FilePreHandleInfo> mapTask = filePreHandleMgr.startTask(preHandleInfo);
            // Keeps each returned task key so callbacks naming that key can be traced back to this
            // file.
            mapPreHandleRelation.putAll(mapTask);

            // Only media types announce PRE_START. The first key of the returned map is the task
            // id, and onlyId is the MD5 of the local path followed by the type ordinal, e.g. path
            // /a.jpg with ordinal 1 hashes the string /a.jpg1.
            if (uploadFile.fileType == DocUploadEntity.DOC_TYPE.VIDEO_THUMB
                    || uploadFile.fileType == DocUploadEntity.DOC_TYPE.PHOTO_THUMB
                    || uploadFile.fileType == DocUploadEntity.DOC_TYPE.PHOTO_RAW
                    || uploadFile.fileType == DocUploadEntity.DOC_TYPE.VIDEO)
                publishUploadEvent((String)mapTask.keySet().toArray()[0], Md5Utils.md5(uploadFile.localPath + uploadFile.fileType.ordinal()), EVENT.PRE_START, 0, 0, "");
        }

        // Holds only items created in this call; skipped or already listed files are absent, so
        // the list can be empty once the input is valid.
        return result;
    }

    /**
     * Re-queues an item whose status is FAIL; any other status is ignored. A null raw file MD5
     * means pre-handling never finished, so it restarts there; otherwise the stored paths are
     * uploaded again directly.
     */
    public synchronized void restartUpload(DocUploadEntity.DocUploadItem docUploadItem) {
        if (docUploadItem ==  null)
            return;

        if ( docUploadItem.getUploadStatus() == DocUploadEntity.DOC_UPLOAD_STATUS.FAIL.ordinal()) {
            // The status is reset to waiting in the database first.
            DocUploadDBHelper.updateDocUploadRecordWaiting(docUploadItem);

            if (docUploadItem.getRawFileMD5() == null) {
                // Same merge as in startUpload: join the path's list unless an item with the same
                // doc data id is already in it.
                if (mapPreHandle.containsKey(docUploadItem.getRawFilePath()) && !mapPreHandle.get(docUploadItem.getRawFilePath()).isEmpty()) {
                    List<DocUploadEntity.DocUploadItem> docUploadItems = mapPreHandle.get(docUploadItem.getRawFilePath());
                    boolean bHas = false;
                    for (DocUploadEntity.DocUploadItem item : docUploadItems) {
                        if (item.getDocDataId().equals(docUploadItem.getDocDataId()))
                            bHas = true;
                    }
                    if (!bHas)
                        docUploadItems.add(docUploadItem);

                } else {
                    List<DocUploadEntity.DocUploadItem> docUploadItemTmp = new CopyOnWriteArrayList<>();
                    docUploadItemTmp.add(docUploadItem);
                    mapPreHandle.put(docUploadItem.getRawFilePath(), docUploadItemTmp);
                }

                List<DocUploadEntity.FilePreHandleInfo> preHandleInfo = new ArrayList<>();
                DocUploadEntity.FilePreHandleInfo preHandleArg;

                // Defaults to the video argument. Photo, DOC and unknown types replace it, while
                // the VIDEO and VIDEO_THUMB branches fill this same object, since preHandleArg
                // still points at it.
                DocUploadEntity.VideoPreHandleArg videoPreHandleArg = new DocUploadEntity.VideoPreHandleArg();
                preHandleArg = videoPreHandleArg;
                if (docUploadItem.getRawFileType() == DocUploadEntity.DOC_TYPE.PHOTO_RAW.ordinal()) {
                    preHandleArg = new DocUploadEntity.FilePreHandleArg();
                    preHandleArg.fileType = DocUploadEntity.DOC_TYPE.PHOTO_RAW;
                } else if (docUploadItem.getRawFileType() == DocUploadEntity.DOC_TYPE.PHOTO_THUMB.ordinal()) {
                    preHandleArg = new DocUploadEntity.FilePreHandleArg();
                    preHandleArg.fileType = DocUploadEntity.DOC_TYPE.PHOTO_THUMB;
                } else if (docUploadItem.getRawFileType() == DocUploadEntity.DOC_TYPE.DOC.ordinal()) {
                    preHandleArg = new DocUploadEntity.FilePreHandleInfo();
                    preHandleArg.fileType = DocUploadEntity.DOC_TYPE.DOC;
                } else if (docUploadItem.getRawFileType() == DocUploadEntity.DOC_TYPE.VIDEO.ordinal()) {
                    videoPreHandleArg.fileType = DocUploadEntity.DOC_TYPE.VIDEO;
                    videoPreHandleArg.coverPath = docUploadItem.getThumbFilePath();
                } else if (docUploadItem.getRawFileType() == DocUploadEntity.DOC_TYPE.VIDEO_THUMB.ordinal()) {
                    videoPreHandleArg.fileType = DocUploadEntity.DOC_TYPE.VIDEO_THUMB;
                    videoPreHandleArg.coverPath = docUploadItem.getThumbFilePath();
                } else {
                    preHandleArg = new DocUploadEntity.FilePreHandleInfo();
                    preHandleArg.fileType = DocUploadEntity.DOC_TYPE.UNKNOWN;
                }

                // The path is set after the branch so it lands on whichever argument object was
                // chosen.
                preHandleArg.filePath = docUploadItem.getRawFilePath();
                preHandleInfo.add(preHandleArg);

                Map<String,DocUploadEntity.FilePreHandleInfo> mapTask = filePreHandleMgr.startTask(new CopyOnWriteArrayList<>(preHandleInfo));
                mapPreHandleRelation.putAll(mapTask);

                // Each returned key becomes the item's preTaskId; with several keys, the last one
                // iterated wins.
                for (String s : mapTask.keySet()) {
                    docUploadItem.preTaskId = s;
                    if (mapTask.get(s).fileType == DocUploadEntity.DOC_TYPE.VIDEO_THUMB
                            || mapTask.get(s).fileType == DocUploadEntity.DOC_TYPE.PHOTO_THUMB
                            || mapTask.get(s).fileType == DocUploadEntity.DOC_TYPE.PHOTO_RAW
                            || mapTask.get(s).fileType == DocUploadEntity.DOC_TYPE.VIDEO)
                        publishUploadEvent(s, Md5Utils.md5(mapTask.get(s).filePath + mapTask.get(s).fileType.ordinal()), EVENT.PRE_START, 0, 0, "");
                }

            } else {
                // Pre-handling is already done, so the raw file is uploaded, plus the thumbnail
                // for media types; the HashSet drops a repeated path.
                String taskId;
                if (docUploadItem.getRawFileType() == DocUploadEntity.DOC_TYPE.PHOTO_RAW.ordinal()
                        || docUploadItem.getRawFileType() == DocUploadEntity.DOC_TYPE.PHOTO_THUMB.ordinal()
                        || docUploadItem.getRawFileType() == DocUploadEntity.DOC_TYPE.VIDEO.ordinal()
                        || docUploadItem.getRawFileType() == DocUploadEntity.DOC_TYPE.VIDEO_THUMB.ordinal())
                    taskId = startBatchUploadJob(new HashSet<>(Arrays.asList(docUploadItem.getRawFilePath(), docUploadItem.getThumbFilePath())));
                else
                    taskId = startBatchUploadJob(new HashSet<>(Arrays.asList(docUploadItem.getRawFilePath())));
                docUploadItem.taskId = taskId;
                // Several items can share one job id, so the list is created once and appended to
                // afterwards.
                if (!mapUpload.containsKey(taskId)){
                    List<DocUploadEntity.DocUploadItem> docUploadItemTmp = new CopyOnWriteArrayList<>(Arrays.asList(docUploadItem));
                    mapUpload.put(taskId, docUploadItemTmp);
                } else {
                    mapUpload.get(taskId).add(docUploadItem);
                }
                Logger.info(TAG, "HttpUploadObserver onStart -- " + taskId);
                // Here onlyId is the MD5 of the raw path followed by the doc data id, the same
                // form as the item's onlyId built in makeUploadItemByUploadRecord.
                publishUploadEvent(taskId, Md5Utils.md5(docUploadItem.getRawFilePath() + docUploadItem.getDocDataId()), EVENT.START, docUploadItem.fileSize, 0, "");

            }
        }
    }

    /**
     * The stage is read from the item's fields: status FAIL means only a database row is left; no
     * raw MD5 means pre-handling; no raw UUID means the file upload; both set means the save job.
     * Unlike startUpload, this method is not synchronized.
     */
    public void cancelUpload(DocUploadEntity.DocUploadItem docUploadItem) {
        if (docUploadItem == null)
            return;

        // FAIL items hold no in-memory task, so only their record is deleted.
        if (docUploadItem.getUploadStatus() == DocUploadEntity.DOC_UPLOAD_STATUS.FAIL.ordinal())
            DocUploadDBHelper.deleteFailedDocUploadRecord(docUploadItem);
        else {
            if (docUploadItem.getRawFileMD5() == null) {
                // The key is found by scanning for a task with the same path and type; when none
                // matches, nothing is cancelled or deleted.
                String key = getFilePreHandleKey(docUploadItem.getRawFilePath(), docUploadItem.getRawFileType());
                if (key != null) {
                    filePreHandleMgr.cancelTask(key);
                    DocUploadDBHelper.deleteDocUploadRecord(docUploadItem);

                    DocUploadEntity.FilePreHandleInfo preHandleInfo = mapPreHandleRelation.get(key);
                    // The whole list for the path is dropped, including items of other doc data
                    // waiting on the same file.
                    if (preHandleInfo != null && mapPreHandle.containsKey(preHandleInfo.filePath))
                        mapPreHandle.remove(preHandleInfo.filePath);

                    mapPreHandleRelation.remove(key);
                }
            } else if (docUploadItem.getRawFileUUID() == null) {
                if (docUploadItem.taskId !=  null && mapUpload.containsKey(docUploadItem.taskId)) {
                    // Cancelling the job stops the upload for every item in it, and the whole job
                    // entry is removed, while only this item's record is deleted.
                    UploadManager.getInstance().cancel(new String[]{docUploadItem.taskId});
                    DocUploadDBHelper.deleteDocUploadRecord(docUploadItem);
                    mapUpload.remove(docUploadItem.taskId);
                }
            } else {
                if (docUploadItem.taskId !=  null && mapUpload.containsKey(docUploadItem.taskId)) {
                    DocUploadEntity.DocUploadItem docUploadItemTmp = null;
                    for (DocUploadEntity.DocUploadItem item : mapUpload.get(docUploadItem.taskId)) {
                        // Matches by doc data id and acts only while the item's save job is still
                        // tracked; onEventMainThread removes finished jobs from savingJobs.
                        if (item.getDocDataId().equals(docUploadItem.getDocDataId()) && item.jobTag != null && savingJobs.containsKey(item.jobTag)) {
                            //要删除的docData还在保存的Job中
                            AppContext.getJobManager().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                                @Override
                                public void onCancelled(CancelResult cancelResult) {

                                }
                            }, TagConstraint.ALL, item.jobTag);
                            savingJobs.remove(item.jobTag);
                            DocUploadDBHelper.deleteDocUploadRecord(item);
                            docUploadItemTmp = item;
                        }
                    }

                    // Removed after the loop rather than inside it; the job entry goes once no
                    // items remain.
                    if (docUploadItemTmp != null)
                        mapUpload.get(docUploadItem.taskId).remove(docUploadItemTmp);

                    if (mapUpload.get(docUploadItem.taskId).isEmpty())
                        mapUpload.remove(docUploadItem.taskId);
                }
            }
        }

    }

    /**
     * Clears all three stages: pre-handle tasks, upload jobs by id and save jobs by tag. The maps
     * are then emptied, so later callbacks that check them find nothing to update.
     */
    public void cancelAllUpload(boolean deleteRecords){
        filePreHandleMgr.cancelAllTask();
        mapPreHandleRelation.clear();
        mapPreHandle.clear();
        // Job ids are copied into a list before the map is cleared.
        UploadManager.getInstance().cancel(new ArrayList<>(mapUpload.keySet()));
        mapUpload.clear();
        for (String jobTag : savingJobs.keySet()) {
            AppContext.getJobManager().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                @Override
                public void onCancelled(CancelResult cancelResult) {

                }
            }, TagConstraint.ALL, jobTag);
        }
        savingJobs.clear();

        // deleteRecords also deletes unfinished records from the database. Without it those records are
        // kept.
        if (deleteRecords)
            DocUploadDBHelper.deleteUnDoneUploadRecords();

    }

    /**
     * Linear scan returning the first task key whose argument has this path and type ordinal, or
     * null if none.
     */
    private String getFilePreHandleKey(String filePath, int fileType){
        for (Map.Entry<String, DocUploadEntity.FilePreHandleInfo> entry : mapPreHandleRelation.entrySet()) {
            if (entry.getValue().filePath.equals(filePath) && entry.getValue().fileType.ordinal() == fileType)
                return entry.getKey();
        }
        return null;
    }

    /**
     * Merges failed records from the database with the items held in memory for pre-handling and
     * upload; items in the save stage are still in mapUpload, so they are included.
     */
    public List<DocUploadEntity.DocUploadItem> getUploadList() {
        List<DocUploadEntity.DocUploadItem> result = new ArrayList<>();

        // All rebuilt items share this timestamp as optTime.
        final long currTs = System.currentTimeMillis();
        List<DocUploadRecord> listUploadRecords = DocUploadDBHelper.queryFailedUploadRecords();
        if (listUploadRecords != null) {
            for (DocUploadRecord docUploadRecord : listUploadRecords) {
                DocUploadEntity.DocUploadItem docUploadItem = makeUploadItemByUploadRecord(docUploadRecord, currTs);
                boolean bHas = false;
                // Failed records are deduplicated by raw MD5 plus doc data id, and a record with
                // no MD5 is never a duplicate. E.g. two rows with MD5 m and doc id d keep only the
                // first, while two rows without an MD5 both stay.
                for (DocUploadEntity.DocUploadItem item : result) {
                    if (docUploadItem.getRawFileMD5() == null || item.getRawFileMD5() == null)
                        continue;

                    if (docUploadItem.getRawFileMD5().equals(item.getRawFileMD5())
                            && docUploadItem.getDocDataId().equals(item.getDocDataId())) {
                        bHas = true;
                        break;
                    }
                }
                if (!bHas) {
                    // The size is read from disk only for records that got past pre-handling, as
                    // raw plus thumbnail size.
                    if (docUploadItem.getRawFileMD5() != null)
                        docUploadItem.fileSize = FileUtil.getFileSize(docUploadItem.getRawFilePath()) + FileUtil.getFileSize(docUploadItem.getThumbFilePath());

                    result.add(docUploadItem);
                }
            }
        }

        // In-memory items are appended without deduplication against the database rows.
        for (Map.Entry<String,List<DocUploadEntity.DocUploadItem>> entry : mapPreHandle.entrySet()) {
            result.addAll(entry.getValue());
        }

        for (Map.Entry<String,List<DocUploadEntity.DocUploadItem>> entry : mapUpload.entrySet()) {
            result.addAll(entry.getValue());
        }

        return result;
    }

    /**
     * Compares against item.filePath, the original local path, which pre-handling leaves unchanged
     * even when it replaces the raw file path; doc data is matched through its MD5.
     */
    private boolean HasExistedInMapUpload(String filePath, int fileType, String docData) {
        for (Map.Entry<String,List<DocUploadEntity.DocUploadItem>> entry : mapUpload.entrySet()) {
            for (DocUploadEntity.DocUploadItem item : entry.getValue()) {
                if (item.filePath.equals(filePath) && item.getRawFileType() == fileType
                        && item.getDocDataId().equals(Md5Utils.md5(docData))){
                    return  true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a WAITING record of the bind doc data type for the current enterprise; a null file
     * name falls back to the name taken from the path, and the doc data id is the MD5 of docData.
     */
    private DocUploadRecord makeUploadRecord(String fileName, String filePath, String thumbPath, int fileType, String docData) {
        DocUploadRecord docUploadRecord = new DocUploadRecord();
        docUploadRecord.setRawFileName(fileName == null? FileUtil.getFileName(filePath): fileName);
        docUploadRecord.setRawFilePath(filePath);
        docUploadRecord.setThumbFilePath(thumbPath);
        docUploadRecord.setRawFileType(fileType);
        docUploadRecord.setEnterpriseId(SessionManager.getInstance().getCurrentEnterpriseId());
        docUploadRecord.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.WAITING.ordinal());
        docUploadRecord.setDocDataType(DocUploadEntity.DOC_DATA_TYPE.BIND_TYPE.ordinal());
        docUploadRecord.setDocData(docData);
        docUploadRecord.setDocDataId(Md5Utils.md5(docData));
        docUploadRecord.setUpdateTime(DocUploadEntity.formatTime());

        return docUploadRecord;
    }

    /**
     * Copies the record into a new item; onlyId is the MD5 of the raw path followed by the doc
     * data id, and optTime is the caller's timestamp.
     */
    private DocUploadEntity.DocUploadItem makeUploadItemByUploadRecord(DocUploadRecord docUploadRecord, long currTs){
        DocUploadEntity.DocUploadItem docUploadItem = new DocUploadEntity.DocUploadItem();
        docUploadItem.filePath = docUploadRecord.getRawFilePath();
        docUploadItem.setRawFileName(docUploadRecord.getRawFileName());
        docUploadItem.setRawFilePath(docUploadRecord.getRawFilePath());
        docUploadItem.setRawFileMD5(docUploadRecord.getRawFileMD5());
        docUploadItem.setRawFileUUID(docUploadRecord.getRawFileUUID());
        docUploadItem.setRawFileType(docUploadRecord.getRawFileType());
        docUploadItem.setThumbFilePath(docUploadRecord.getThumbFilePath());
        docUploadItem.setThumbFileMD5(docUploadRecord.getThumbFileMD5());
        docUploadItem.setThumbFileUUID(docUploadRecord.getThumbFileUUID());
        docUploadItem.setEnterpriseId(docUploadRecord.getEnterpriseId());
        docUploadItem.setUploadStatus(docUploadRecord.getUploadStatus());
        docUploadItem.setDocDataType(docUploadRecord.getDocDataType());
        docUploadItem.setDocData(docUploadRecord.getDocData());
        docUploadItem.setDocDataId(docUploadRecord.getDocDataId());
        docUploadItem.setUpdateTime(docUploadRecord.getUpdateTime());
        docUploadItem.setCompleteTime(docUploadRecord.getCompleteTime());
        docUploadItem.onlyId = Md5Utils.md5(docUploadRecord.getRawFilePath() + docUploadRecord.getDocDataId());
        docUploadItem.optTime = currTs;
        return docUploadItem;
    }
    /**
     * Packs the event into a Bundle and posts it to the main-thread handler, so observers are
     * called on the main thread whichever thread publishes. Callers pass 0 for a size or progress
     * that does not apply.
     */
    private void publishUploadEvent(String taskid, String onlyid, EVENT type, long fileSize, int progress, String errMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("taskId", taskid);
        bundle.putString("onlyId", onlyid);
        bundle.putSerializable("event", type);
        bundle.putLong("fileSize", fileSize);
        bundle.putInt("progress", progress);
        bundle.putString("errMsg", errMsg);
        Message message = new Message();
        message.what = UPLOAD_OP;
        message.setData(bundle);
        mMainHandler.sendMessage(message);
    }

    private static final int UPLOAD_OP = 1;
    /**
     * Runs on the main thread. Returns false for another message code, for a message without data
     * or for a null event, and true for any other event; PRE_SUCCESS has no branch, so it reaches
     * no observer.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case UPLOAD_OP:
                if (msg.getData() == null)
                    return false;

                Bundle bundle = msg.getData();
                String taskId = bundle.getString("taskId");
                String onlyId = bundle.getString("onlyId");
                EVENT event = (EVENT)bundle.getSerializable("event");
                long fileSize = bundle.getLong("fileSize");
                int progress = bundle.getInt("progress");
                String errMsg = bundle.getString("errMsg");

                if (event == null) break;

                result = true;
                switch (event) {
                    case PRE_START: {
                        for(IDocUploadObserver observer : mObservers) {
                            observer.onPreOnstart(taskId, onlyId);
                        }
                        break;
                    }
                    case PRE_PROGRESS: {
                        for(IDocUploadObserver observer : mObservers) {
                            observer.onPreProgress(taskId, progress);
                        }
                        break;
                    }
                    case START: {
                        for(IDocUploadObserver observer : mObservers) {
                            observer.onStart(taskId, onlyId, fileSize, progress);
                        }
                        break;
                    }
                    case PROGRESS: {
                        for(IDocUploadObserver observer : mObservers) {
                            observer.onProgress(taskId, progress);
                        }
                        break;
                    }
                    case FAIL: {
                        for (IDocUploadObserver observer : mObservers) {
                            observer.onFail(taskId, onlyId, errMsg);
                        }

                        // A failure drops the whole job entry. onFailed posts one FAIL per item,
                        // so after the first message the later ones only notify observers.
                        if (mapUpload.containsKey(taskId))
                            mapUpload.remove(taskId);
                        break;
                    }
                    case PRE_FAIL: {
                        for (IDocUploadObserver observer : mObservers) {
                            observer.onPreFail(taskId, errMsg);
                        }

                        break;
                    }
                    case SUCCESS: {
                        for(IDocUploadObserver observer : mObservers) {
                            observer.onSuccess(taskId, onlyId);
                        }

                        // The SUCCESS onlyId carries the doc data id, so only the matching item is
                        // removed; the job entry goes when its list is empty.
                        if(mapUpload.containsKey(taskId)) {
                            DocUploadEntity.DocUploadItem docUploadItem = null;
                            for (DocUploadEntity.DocUploadItem item : mapUpload.get(taskId)) {
                                if (item.getDocDataId().equals(onlyId))
                                    docUploadItem = item;
                            }
                            if (docUploadItem != null)
                                mapUpload.get(taskId).remove(docUploadItem);
                            if (mapUpload.get(taskId).isEmpty())
                                mapUpload.remove(taskId);
                        }
                        break;
                    }
                }
        }
        return result;
    }

    //   文件上传接口
    //启动批量上传任务，返回任务ID
    private String startBatchUploadJob(Set<String> set) {
        // The set may contain null, such as a missing thumbnail path. Null entries are left out of
        // the type map, every other path gets the value 1, and the set itself is passed on
        // unchanged.
        Map<String, Integer> lbTypeMap = new ConcurrentHashMap<>();
        for (String file : set) {
            if (file == null)
                continue;
            lbTypeMap.put(file,1);
        }

        return UploadManager.getInstance().batchUpload(set, null, new LbExceptionHandler(),
                new LbUploadAdapter(), lbTypeMap).getJobId();
    }

    /**
     * Builds the save request from the item: docData is JSON parsed into DocData, and the file
     * entry carries the uploaded UUIDs, the MD5s and the on-disk sizes of the raw file and
     * thumbnail. The tag is stored on the item and in savingJobs before the job is queued, so
     * cancelUpload can find it; the result returns on this manager's bus.
     */
    private void startSaveUploadJob(DocUploadEntity.DocUploadItem docUploadItem) {
        Gson gson = new Gson();
        DocUploadEntity.DocData docData = gson.fromJson(docUploadItem.getDocData(), DocUploadEntity.DocData.class);
        DocUploadEvent.UploadDocInfo docInfo = DocUploadEntity.makeUploadDocInfoByDocData(docData);
        List<DocUploadEvent.FileInfo> file = new ArrayList<>();
        DocUploadEvent.FileInfo fileInfo = new DocUploadEvent.FileInfo();
        fileInfo.extension = FileUtil.getFileExtension(docUploadItem.getRawFileName());
        // The file name is rebuilt from its base name and extension, e.g. plan.pdf gives plan + .
        // + pdf.
        fileInfo.fileName = FileUtil.getFileNameWithoutExtension(docUploadItem.getRawFileName()) + "." + fileInfo.extension;
        fileInfo.uuid = docUploadItem.getRawFileUUID();
        fileInfo.md5 = docUploadItem.getRawFileMD5();
        fileInfo.size = FileUtil.getFileSize(docUploadItem.getRawFilePath());
        fileInfo.thumbnailUuid = docUploadItem.getThumbFileUUID();
        fileInfo.thumbnailMd5 = docUploadItem.getThumbFileMD5();
        fileInfo.thumbnailSize = FileUtil.getFileSize(docUploadItem.getThumbFilePath());
        file.add(fileInfo);
        docInfo.files = file;

        DocUploadEvent.UploadDocArg uploadDocArg = new DocUploadEvent.UploadDocArg();
        uploadDocArg.uploadDocInfo = docInfo;
        uploadDocArg.uploadItem =docUploadItem;
        UploadDocJob uploadDocJob = new UploadDocJob(uploadDocArg);
        uploadDocJob.setEventBus(eventBus);
        docUploadItem.jobTag = uploadDocJob.getTag();
        savingJobs.put(uploadDocJob.getTag(), uploadDocJob);
        AppContext.getJobManager().addJobInBackground(uploadDocJob);
    }

    /**
     * PRE_ events describe the pre-handle stage, the others the file upload and save; they travel
     * inside a Bundle as Serializable values.
     */
    private enum EVENT implements Serializable{START, PROGRESS, SUCCESS, FAIL, PRE_START, PRE_PROGRESS, PRE_SUCCESS, PRE_FAIL};

    /**
     * Called on the main thread when a save job finishes. The job is dropped from savingJobs,
     * SUCCESS or FAIL is published with the doc data id as onlyId and progress 100, and the record
     * is updated.
     */
    public void onEventMainThread(DocUploadEvent.UploadDocResult uploadDocResult){
        if (savingJobs.containsKey(uploadDocResult.uploadItem.jobTag))
            savingJobs.remove(uploadDocResult.uploadItem.jobTag);

        if (uploadDocResult.isSucc) {
            publishUploadEvent(uploadDocResult.uploadItem.taskId, uploadDocResult.uploadItem.getDocDataId(), EVENT.SUCCESS, 0, 100, null);
            uploadDocResult.uploadItem.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal());

            DocUploadDBHelper.updateCompleteTime2DB(uploadDocResult.uploadItem);
        } else {
            publishUploadEvent(uploadDocResult.uploadItem.taskId, uploadDocResult.uploadItem.getDocDataId(), EVENT.FAIL, 0, 100, uploadDocResult.errMsg);
            DocUploadDBHelper.updateDocUploadRecordFail(uploadDocResult.uploadItem);
        }
    }

    /**
     * Called by UploadManager; jobs not in mapUpload are ignored. Items store 95 percent of the
     * upload progress, e.g. 80 gives 76, while the event carries the unscaled value.
     */
    @Override
    public void onProgress(String taskId, int progress) {
        if (mapUpload.containsKey(taskId)) {
            for (DocUploadEntity.DocUploadItem item : mapUpload.get(taskId)) {
                item.progress = (int)(progress * 0.95);
            }

            publishUploadEvent(taskId, null, EVENT.PROGRESS, 0, progress, null);
        }
    }

    /**
     * Per-file success is not used; the UUIDs are taken from onBatchSuccess.
     */
    @Override
    public void onSuccess(String taskId, String fileUUID) {

    }

    /**
     * Synchronized with startUpload and onPreHandleSuccess, which add to the same lists. The
     * result map is keyed by local path, so each item's raw path, and for media types its
     * thumbnail path, must be among the uploaded files. Each item then has its UUIDs saved and its
     * own save job started.
     */
    @Override
    public synchronized void onBatchSuccess(String taskId, Map<String, FileUploadResult> fileUUIDs) {
        if (mapUpload.containsKey(taskId)) {
            for (DocUploadEntity.DocUploadItem item : mapUpload.get(taskId)) {
                if (item.getRawFileType() == DocUploadEntity.DOC_TYPE.PHOTO_RAW.ordinal()
                        || item.getRawFileType() == DocUploadEntity.DOC_TYPE.PHOTO_THUMB.ordinal()
                        || item.getRawFileType() == DocUploadEntity.DOC_TYPE.VIDEO.ordinal()
                        || item.getRawFileType() == DocUploadEntity.DOC_TYPE.VIDEO_THUMB.ordinal())
                    item.setThumbFileUUID(fileUUIDs.get(item.getThumbFilePath()).fileUUID);
                item.setRawFileUUID(fileUUIDs.get(item.getRawFilePath()).fileUUID);
                item.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.UPLOADING.ordinal());
                DocUploadDBHelper.updateUUID2DB(item);
                startSaveUploadJob(item);
            }
        }
    }

    /**
     * Marks every item of the job as failed in memory and in the database, and publishes one FAIL
     * per item with the doc data id as onlyId.
     */
    @Override
    public void onFailed(String taskId, String errMsg) {
        if (mapUpload.containsKey(taskId)) {
            for (DocUploadEntity.DocUploadItem item : mapUpload.get(taskId)) {
                item.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.FAIL.ordinal());
                DocUploadDBHelper.updateDocUploadRecordFail(item);
                publishUploadEvent(taskId, item.getDocDataId(), EVENT.FAIL, 0, 0, errMsg);
            }
        }
    }

    /**
     * Nothing is done here; cancelUpload and cancelAllUpload update the maps themselves.
     */
    @Override
    public void onCancel(String taskId) {

    }

    /**
     * Called when a pre-handle task finishes. The task key leads to the file path. Each waiting
     * item of the result's file type takes the produced paths and MD5s, moves to UPLOADING, is
     * written to the database and is handed to a new batch upload job. Items of other types stay
     * in the list, and the task key is removed at the end.
     */
    @Override
    public synchronized void onPreHandleSuccess(String jobTag, DocUploadEntity.FilePreHandleResult result) {
        DocUploadEntity.FilePreHandleInfo preHandleInfo = mapPreHandleRelation.get(jobTag);
        if (preHandleInfo != null) {
            List<DocUploadEntity.DocUploadItem> itemList = mapPreHandle.get(preHandleInfo.filePath);
            if(itemList != null){
                List<DocUploadEntity.DocUploadItem> itemListTmp = new CopyOnWriteArrayList<>();
                for(DocUploadEntity.DocUploadItem item : itemList){
                    if(item.getRawFileType()== result.fileType.ordinal()){
                        if(result.fileType == DocUploadEntity.DOC_TYPE.PHOTO_RAW || result.fileType == DocUploadEntity.DOC_TYPE.PHOTO_THUMB
                                 || result.fileType == DocUploadEntity.DOC_TYPE.VIDEO || result.fileType == DocUploadEntity.DOC_TYPE.VIDEO_THUMB){
                            // For thumbnail types, the produced big file replaces the raw path, so
                            // the upload sends that file.
                            if (result.fileType == DocUploadEntity.DOC_TYPE.PHOTO_THUMB || result.fileType == DocUploadEntity.DOC_TYPE.VIDEO_THUMB)
                                item.setRawFilePath(result.bigFilePath);
                            item.setThumbFilePath(result.thumbFilePath);
                            item.setRawFileMD5(result.bigFileMD5);
                            item.setThumbFileMD5(result.thumbFileMD5);
                            // PHOTO_RAW counts the original file plus the thumbnail; the other
                            // media types count the produced big file plus the thumbnail.
                            item.fileSize =
                                    result.fileType == DocUploadEntity.DOC_TYPE.PHOTO_RAW ?
                                            FileUtil.getFileSize(result.filePath) + FileUtil.getFileSize(result.thumbFilePath)
                                            : FileUtil.getFileSize(result.bigFilePath) + FileUtil.getFileSize(result.thumbFilePath);

                        }else {
                            // Non-media files only get their MD5s and size; their paths stay as
                            // they were.
                            item.setThumbFileMD5(result.thumbFileMD5);
                            item.setRawFileMD5(result.bigFileMD5);
                            item.fileSize = FileUtil.getFileSize(result.filePath);
                        }

                        item.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.UPLOADING.ordinal());
                        DocUploadDBHelper.updateMD5FilePath2DB(result.filePath, item);

                        publishUploadEvent(jobTag, null, EVENT.PRE_SUCCESS, 0, 0, "");

                        String taskId;
                        if(result.fileType == DocUploadEntity.DOC_TYPE.PHOTO_RAW || result.fileType == DocUploadEntity.DOC_TYPE.PHOTO_THUMB
                                 || result.fileType == DocUploadEntity.DOC_TYPE.VIDEO || result.fileType == DocUploadEntity.DOC_TYPE.VIDEO_THUMB)
                            taskId = startBatchUploadJob(new  HashSet<>(Arrays.asList(item.getRawFilePath(), item.getThumbFilePath())));
                        else
                            taskId = startBatchUploadJob(new  HashSet<>(Arrays.asList(item.getRawFilePath())));

                        // START is published before the item enters mapUpload; handleMessage only
                        // notifies observers for START, and the message is queued to the main
                        // thread.
                        publishUploadEvent(taskId, Md5Utils.md5(item.getRawFilePath() + item.getDocDataId()), EVENT.START, item.fileSize, 0, "");
                        item.taskId = taskId;
                        if (!mapUpload.containsKey(taskId)) {
                            List<DocUploadEntity.DocUploadItem> itemList1 = new CopyOnWriteArrayList<>();
                            itemList1.add(item);
                            mapUpload.put(taskId, itemList1);
                        } else {
                            mapUpload.get(taskId).add(item);
                        }
                        itemListTmp.add(item);
                    }
                }
                // Handled items are removed after the loop, and the path entry is dropped once its
                // list is empty.
                itemList.removeAll(itemListTmp);
                if ( itemList.isEmpty())
                    mapPreHandle.remove(result.filePath);

            }

            mapPreHandleRelation.remove(jobTag);
        }
    }

    /**
     * The file's items have their progress reset and PRE_FAIL is published. The task key and the
     * items stay in their maps, so the items keep appearing in getUploadList.
     */
    @Override
    public void onPreHandleFailed(String taskId, String errMsg) {
        if (mapPreHandleRelation.containsKey(taskId)) {
            String filePath = mapPreHandleRelation.get(taskId).filePath;
            if(mapPreHandle.containsKey(filePath)){
                for(DocUploadEntity.DocUploadItem item : mapPreHandle.get(filePath)){
                    item.compressProgress = 0;
                }
            }

            publishUploadEvent(taskId, null, EVENT.PRE_FAIL, 0, 0, errMsg);
        }

    }

    /**
     * Copies the pre-handle progress onto every item waiting on the file; the event is published
     * only when the path still has items.
     */
    @Override
    public void onPreHandleProgress(String taskId, int progress) {
        if (mapPreHandleRelation.containsKey(taskId)) {
            String filePath = mapPreHandleRelation.get(taskId).filePath;
            if(mapPreHandle.containsKey(filePath)){
                for(DocUploadEntity.DocUploadItem item : mapPreHandle.get(filePath)){
                    item.compressProgress = progress;
                }

                publishUploadEvent(taskId, null, EVENT.PRE_PROGRESS, 0, progress, null);
            }
        }
    }
}
