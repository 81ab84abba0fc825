/*
 * Singleton manager that keeps project-document download records in step between the in-memory
 * task map inherited from its base class and the greenDAO tables for downloads, tags and file
 * metadata. Download callbacks drive the flow: onApplyDownloadSuccess writes the record once file
 * metadata arrives, first fetching document details through a private EventBus when weaveTime is
 * missing. onSuccess copies the finished file and marks the record FILE_EXIST, and onFailed marks
 * it failed. When downloadInBack is set, results are shown as toasts and the task is dropped from
 * mapDownload instead of publishing download events. initDownloadRecordEnterprise rebuilds
 * mapDownload from the database.
 */
package com.selroria.mylubancommon.network.projdoc.download;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lbcommon.network.download.LbDownloadMgrProxy;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.download.DownloadManager;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjTag;
import com.selroria.mylubancommon.database.DocThumbnail;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocTag;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.util.FileTypeUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;
import com.selroria.mylubancommon.jobs.GetDocDetailJob;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProjDocDownloadMgr extends ProjDocDownloadMgrBase {
    /**
     * Lazily created by Instance() with double-checked locking; free() clears it so the next
     * Instance() call builds a fresh manager.
     */
    private static ProjDocDownloadMgr _instance;

    /**
     * When true, onSuccess and onFailed remove the task from mapDownload and show a toast instead
     * of publishing events. startDownload always resets it to false.
     */
    private boolean downloadInBack;

    public ProjDocDownloadMgr()    {
        // eventBus is a field initializer, so it already exists here; registering makes
        // onEventMainThread receive GetDocDetailJob results posted on this private bus.
        eventBus.register(this);
    }

    public static ProjDocDownloadMgr Instance()    {
        if(_instance == null) {
            synchronized(ProjDocDownloadMgr.class) {
                if (_instance == null) {
                    _instance = new ProjDocDownloadMgr();
                }
            }
        }

        return _instance;
    }

    /**
     * Only drops the static reference; the old instance stays registered on its own eventBus and
     * stays attached to any observer list it joined.
     */
    public static void free() {
        if(_instance != null) {
            synchronized(ProjDocDownloadMgr.class) {
                _instance = null;
            }
        }
    }

    public void setDownloadInBack(boolean downInBack){
        this.downloadInBack = downInBack;
    }

    @Override
    protected List<DocPoBase> getDownloadRecordFromDB(Long ProjId, String deptId) {
        List<DocPoBase> docPoBases = null;
        List<ProjDocDownload> projDocDownloads = null;
        try {
            QueryBuilder<ProjDocDownload> projDocDownloadQueryBuilder = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder();
            List<Integer> status = new ArrayList<Integer>() ;
            Integer status1 = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING.value();
            Integer status2 = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP.value();
            Integer status3 = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD.value();
            status.add(status1);
            status.add(status2);
            status.add(status3);
            if(deptId != null)
                projDocDownloadQueryBuilder.where(ProjDocDownloadDao.Properties.DeptId.eq(deptId),ProjDocDownloadDao.Properties.FileStatus.in(status));
            else
                projDocDownloadQueryBuilder.where(ProjDocDownloadDao.Properties.ProjID.eq(ProjId),ProjDocDownloadDao.Properties.FileStatus.in(status));

            projDocDownloads = projDocDownloadQueryBuilder.list();

        } catch (Exception e) {
            Logger.log(LOG_TAG, Logger.getStackTraceString(e));
        }
        docPoBases = convertToPoBase(projDocDownloads);
        return docPoBases;
    }

    /**
     * Turns database rows into DocPoBase objects. A null input gives null, while an empty list
     * gives an empty list. Null DocType and RelateInfo become -1, the same sentinels convert skips
     * when writing.
     */
    private List<DocPoBase>convertToPoBase (List<ProjDocDownload> projDocDownloads){
        List<DocPoBase> docPoBases = null;

        if(projDocDownloads == null){
            docPoBases = null;
        }else {
            docPoBases = new ArrayList<>();
            for(ProjDocDownload projDocDownload : projDocDownloads){
                DocPoBase base = new DocPoBase();
                base.DocID = projDocDownload.getDocId();
                base.FileName = projDocDownload.getFileName();
                base.FileExt = projDocDownload.getFileExt();
                base.DocType = projDocDownload.getDocType() != null ? (long) projDocDownload.getDocType().intValue() : -1L;
                base.UpdateTime = projDocDownload.getUpdateTime();
                if(projDocDownload.getProjId() != null)
                    base.ProjID = (long) projDocDownload.getProjId().intValue();
                base.FileUUID = projDocDownload.getFileUuid();
                base.FileStatus = projDocDownload.getFileStatus();
                base.DownloadProgress = projDocDownload.getDownloadProgress();
                base.CompletedTime = projDocDownload.getCompletedTime();
                base.UpdatePerson = projDocDownload.getUpdatePerson();
                base.RelateInfo = projDocDownload.getRelateInfo() != null ? projDocDownload.getRelateInfo() : -1;
                base.fileType = projDocDownload.getFileType();
                base.thumbnailUuid = projDocDownload.getThumbnailUuid();
                base.enterpriseId = projDocDownload.getEnterpriseId();
                base.compileTime = projDocDownload.getWeaveTime();
                if(projDocDownload.getLastOpenTime() != null)
                    base.lastOpenTime = projDocDownload.getLastOpenTime();
                if(projDocDownload.getDeptId() != null)
                    base.deptId = projDocDownload.getDeptId();
                // The thumbnail row comes from insertDownloadRecordToDB, which stores fileMD5 in
                // the path column and fileSize in length, so path is read back as fileMd5 here;
                // the two methods must keep that pairing.
                DocThumbnail docThumbnail = projDocDownload.getProjDoc();
                if(docThumbnail != null) {
                    base.fileMd5 = docThumbnail.getPath();
                    base.fileSize = docThumbnail.getLength();
                }

                // Only tag names are copied back; tag ids are dropped, and tags is always set, to
                // an empty list when the row has no tags.
                List<ProjDocTag> docTagList = projDocDownload.getItems();
                List<GetProjDocEvent.DocTag> docTagList1 = new ArrayList<>();
                if(docTagList != null && (!docTagList.isEmpty())) {
                    for (ProjDocTag dt : docTagList) {
                        String tagName = dt.getTag().getName();
                        GetProjDocEvent.DocTag docTag1 = new GetProjDocEvent.DocTag();
                        docTag1.tagName = tagName;
                        docTagList1.add(docTag1);
                    }
                }
                base.tags = docTagList1;

                docPoBases.add(base);
            }
        }
        return docPoBases;
    }

    @Override
    protected void saveDownloadRecrodToDB(Collection<DownloadRecord> col ){
        ArrayList<ProjDocDownload> projDocDownloads = new ArrayList<>();
        ArrayList<ProjDocTag> projDocTagList = new ArrayList<>();
        ArrayList<ProjTag> projTagList = new ArrayList<>();
        for (DownloadRecord item:col){
            convert(item,projDocDownloads,projTagList,projDocTagList);
        }
        try{
            DaoManager.getInstance().getProjDocDownloadDao().insertOrReplaceInTx(projDocDownloads);

        }catch (Exception e){
            Logger.log(LOG_TAG, Logger.getStackTraceString(e));
        }
    }


    @Override
    protected void insertDownloadRecordToDB(final DownloadRecord record, FileMetaInfo fileMetaInfo) {

        // When the record holds exactly one image document that ProjDocUtils reports as available,
        // any rows keyed by its file UUID are deleted first, so the insert below starts from no
        // existing row for that key.
        if(record.vList != null && record.vList.size() == 1 && record.vList.get(0).FileUUID != null){
            if(FileTypeUtils.isImage(record.vList.get(0).FileExt)
                    && ProjDocUtils.isDocAvailable(record.vList.get(0).FileUUID)){
                List<String> delete = new ArrayList<>();
                for (DownloadRecord.ProjDocAttr prodUUID:record.vList){
                    delete.add(prodUUID.FileUUID);
                }
                deleteRecrodToDB(delete);
            }
        }

        // Metadata row keyed by file UUID; the column mapping (fileName into md5, fileMD5 into
        // path) is what convertToPoBase relies on when reading it back.
        DocThumbnail docThumbnail = new DocThumbnail();
        docThumbnail.setUuid(fileMetaInfo.fileUUID);
        docThumbnail.setMd5(fileMetaInfo.fileName);
        docThumbnail.setPath(fileMetaInfo.fileMD5);
        docThumbnail.setLength(fileMetaInfo.fileSize);
        try{

            DaoManager.getInstance().getFileInfoDao().insertOrReplace(docThumbnail);

        }catch (Exception e){
            Logger.log(LOG_TAG, Logger.getStackTraceString(e));
        }

        final List<ProjDocDownload> lstPO = new ArrayList<>();
        final List<ProjDocTag> projDocTags = new ArrayList<>();
        final List<ProjTag> projTags = new ArrayList<>() ;

        convert(record,lstPO,projTags,projDocTags);
        try{
            // Tags, doc-tag links and download rows go in one session transaction, so an exception
            // in any insert rolls back all three and is then logged.
            DaoManager.getInstance().getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    DaoManager.getInstance().getProjTagDao().insertOrReplaceInTx(projTags);
                    DaoManager.getInstance().getProjDocTagDao().insertOrReplaceInTx(projDocTags);
                    DaoManager.getInstance().getProjDocDownloadDao().insertOrReplaceInTx(lstPO);

                }
            });
        }catch (Exception e){
            Logger.log(LOG_TAG, Logger.getStackTraceString(e));
        }
    }

    @Override
    protected void updateDownloadRecordToDB(DownloadRecord record) {
        ArrayList<ProjDocDownload> projDocDownloads = new ArrayList<>();
        ArrayList<ProjDocTag> projDocTagList = new ArrayList<>();
        ArrayList<ProjTag> projTagList = new ArrayList<>();
        convert(record,projDocDownloads,projTagList,projDocTagList);

        try{
            DaoManager.getInstance().getProjDocDownloadDao().updateInTx(projDocDownloads);
        }catch (Exception e){
            Logger.log(LOG_TAG, Logger.getStackTraceString(e));
        }

    }

    @Override
    protected void deleteRecrodToDB(List<String> key){
        try {
            DaoManager.getInstance().getProjDocDownloadDao().deleteByKeyInTx(key);
        } catch (Exception e) {
            Logger.log(LOG_TAG, Logger.getStackTraceString(e));
        }
    }
    /**
     * Any change here must be mirrored in convertToPoBase.
     */
    protected void convert(DownloadRecord record, List<ProjDocDownload> projDocDownloads, List<ProjTag> projTagList, List<ProjDocTag> projDocTagList){

        // One ProjDocDownload row is produced per attribute in vList; status and progress come
        // from the shared record, not the attribute.
        for (DownloadRecord.ProjDocAttr item:record.vList){
            if(item.docTagList != null){
                // Each tag yields one ProjTag (id and name) and one ProjDocTag linking the
                // tag id to the DocID.
                for (GetProjDocEvent.DocTag dt : item.docTagList) {
                    ProjTag projTag = new ProjTag();
                    ProjDocTag projDocTag = new ProjDocTag();
                    projTag.setId(dt.tagId);
                    projTag.setName(dt.tagName);
                    projDocTag.setTagId(dt.tagId);
                    projDocTag.setDocId(item.DocID);
                    projDocTagList.add(projDocTag);
                    projTagList.add(projTag);
                }
            }
            ProjDocDownload projDocDownload = new ProjDocDownload();
            projDocDownload.setDocId(item.DocID);
            projDocDownload.setFileName(item.FileName);
            projDocDownload.setFileExt(item.FileExt);
            // Sentinel values (-1 for DocType and RelateInfo, 0 for fileSize and lastOpenTime,
            // empty deptId) leave the column unset instead of storing the sentinel.
            if(item.DocType != -1)
                projDocDownload.setDocType((int) item.DocType);
            projDocDownload.setFileStatus(record.fileStatus.value());
            if(item.ProjID != null)
                projDocDownload.setProjId(item.ProjID.intValue());
            if(item.weaveTime != null)
                projDocDownload.setWeaveTime(item.weaveTime);
            projDocDownload.setFileUuid(item.FileUUID);
            if(item.fileSize != 0)
                projDocDownload.setFileSize(item.fileSize);
            if(item.lastOpenTime != 0)
                projDocDownload.setLastOpenTime(item.lastOpenTime);
            if (!TextUtils.isEmpty(item.deptId))
                projDocDownload.setDeptId(item.deptId);
            projDocDownload.setDownloadProgress(new Long(record.downloadProgress));
            // Repeats the status value already set above with the same value.
            projDocDownload.setFileStatus(new Integer(record.fileStatus.value()));
            // completedTime defaults to the current time in "yyyy-MM-dd HH:mm:ss" format.
            // item.completedTime replaces it below when present.
            projDocDownload.setCompletedTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            if(item.UpdatePerson != null)
            projDocDownload.setUpdatePerson(item.UpdatePerson);
            if(item.UpdateTime != null)
                projDocDownload.setUpdateTime(item.UpdateTime);
            if(item.RelateInfo != -1)
                projDocDownload.setRelateInfo(item.RelateInfo);
            if(item.fileType != null)
                projDocDownload.setFileType(item.fileType);
            if(item.enterpriseId != null)
                projDocDownload.setEnterpriseId(item.enterpriseId);
            if(item.getThumbnailUuid() != null)
                projDocDownload.setThumbnailUuid(item.getThumbnailUuid());
            //保存完成时间
            if(item.completedTime != null)
                projDocDownload.setCompletedTime(item.completedTime);

            projDocDownloads.add(projDocDownload);
        }
    }

    @Override
    protected String startDownloadJob(FileKeyInfo fileKeyInfo, String tempFileName, String recordtag, boolean isShowMobileTip) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.finalFileName = tempFileName;
        fileInfo.fileKeyInfo = fileKeyInfo;

        FileDownloader.DownloadOptions downloadOptions = AppHelper.buildSizeLimitParam("资料文件", isShowMobileTip);

        String taskId = DownloadManager.getInstance().downloadByInfoWithTag(fileInfo,
                new LbExceptionHandler(), new LbDownloadAdapter(), recordtag, downloadOptions);
        return taskId;
    }

    /**
     * Built with the looper of the thread that creates the instance; message 1 shows the
     * save-failed toast and message 2 the saved toast, both sent only in background mode.
     */
    Handler handler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    Toast.makeText(AppContext.getContext() , "文件保存失败，请重试！" , Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(AppContext.getContext() , "文件保存成功，请到\"文件管理\"中查看" , Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;

            }
            return true;
        }
    });

    @Override
    public void onFailed(String taskId, String errorMessage) {
        DownloadRecord downloadRecord = mapDownload.get(taskId);
        if (downloadRecord != null) {
            downloadRecord.fileStatus = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD;

            // A user cancelling on a non-Wi-Fi network keeps its message in the published event so
            // listeners can tell it apart from other failures.
            if (errorMessage != null && errorMessage.compareTo("Non Wify Network User Cancled Download") == 0) {
                publishDownloadEvent(taskId, EVENT.FAILD, 0, errorMessage);
            } else if (errorMessage != null && errorMessage.equals("initFileMetaInfo failed!")) {
                publishDownloadEvent(taskId, EVENT.FAILD, 0, null);
                AppContext.getMainHandler().postDelayed(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void run() {
                        Toast.makeText(AppContext.getContext(), "服务器找不到该文件", Toast.LENGTH_SHORT).show();
                    }
                }, 0);
            }
            else{
                // Background downloads are dropped from the task map so they no longer appear, and
                // the user only sees the toast.
                if(downloadInBack){
                    mapDownload.remove(taskId);
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }else {
                    publishDownloadEvent(taskId, EVENT.FAILD, 0, null);
                }
            }

        }
    }

    @Override
    public void onApplyDownloadSuccess(String taskId, FileMetaInfo fileMetaInfo) {
        DownloadRecord downloadRecord = mapDownload.get(taskId);

        if (downloadRecord != null) {
            downloadRecord.fileMetaInfo = fileMetaInfo;
            for(DownloadRecord.ProjDocAttr docInfo : downloadRecord.vList){
                if(docInfo.weaveTime == null){
                    GetDocDetailJob job = new GetDocDetailJob(docInfo.DocID);
                    job.setEventBus(eventBus);
                    AppContext.getJobManager().addJob(job);
                    // Record and metadata are parked by DocID so onEventMainThread can finish the
                    // insert once details arrive.
                    downloadRecordmap.put(docInfo.DocID,downloadRecord);
                    downloadInfoMap.put(docInfo.DocID,fileMetaInfo);
                }else {
                    insertDownloadRecordToDB(downloadRecord, fileMetaInfo);
                    break;
                }
            }

        }

    }

    /**
     * Both maps are keyed by DocID and filled only in onApplyDownloadSuccess; onEventMainThread
     * reads them when the detail result for that DocID comes back.
     */
    ConcurrentMap<String,DownloadRecord> downloadRecordmap = new ConcurrentHashMap<>();
    ConcurrentMap<String,FileMetaInfo> downloadInfoMap = new ConcurrentHashMap<>();
    /**
     * A separate bus rather than the default one, so only GetDocDetailJob results started here
     * reach this manager.
     */
    private EventBus eventBus = EventBus.builder().build();
    /**
     * 获取文件下载详情成功
     * @param event 包括文件下载详情
     */
    public void onEventMainThread(GetProjDocEvent.ProjDocDetailRes event) {
        if(event.isSucc){
            DownloadRecord downloadRecord = downloadRecordmap.get(event.DocDetailRes.docId);
            FileMetaInfo fileMetaInfo = downloadInfoMap.get(event.DocDetailRes.docId);
            DownloadRecord.ProjDocAttr att = converPar(event.DocDetailRes);


            Vector<DownloadRecord.ProjDocAttr> vList = new Vector<>();
            vList.add(att);

            // The detail response carries no department, so deptId is taken from the matching
            // DocID in the old vList before that list is replaced.
            if(att.deptId == null && downloadRecord.vList != null){
                for(int i=0;i<downloadRecord.vList.size();i++){
                    DownloadRecord.ProjDocAttr t = downloadRecord.vList.get(i);
                    if(TextUtils.equals(t.DocID,att.DocID)){
                        att.deptId = t.deptId;
                        break;
                    }
                }
            }


            downloadRecord.vList = vList;
            insertDownloadRecordToDB(downloadRecord,fileMetaInfo);

        }
    }

    /**
     * Copies detail fields into a new attribute; DocType keeps its default when the detail reports
     * -1, and deptId and lastOpenTime are not set here.
     */
    private DownloadRecord.ProjDocAttr converPar(AddAttachBaseAdapter.BvDocInfo bvDocInfo) {
        DownloadRecord.ProjDocAttr projDocAttr = new DownloadRecord.ProjDocAttr();

        projDocAttr.DocID = bvDocInfo.docId;//文件Id
        if(bvDocInfo.docType != -1)
            projDocAttr.DocType = bvDocInfo.docType; //类型
        projDocAttr.FileExt = bvDocInfo.extension; //扩展名
        projDocAttr.FileName = bvDocInfo.filename; //文件名
        projDocAttr.fileSize = bvDocInfo.filesize;
        projDocAttr.weaveTime = bvDocInfo.weaveTime;
        projDocAttr.FileUUID = bvDocInfo.fileuuid; //文件uuid
        projDocAttr.RelateInfo = bvDocInfo.relType;
        projDocAttr.ProjID = bvDocInfo.ppid; //项目Id
        projDocAttr.UpdatePerson = bvDocInfo.modifyUser;
        projDocAttr.UpdateTime = bvDocInfo.modifyTime;
        projDocAttr.fileType = bvDocInfo.fileType;
        projDocAttr.docTagList = bvDocInfo.tags;
        projDocAttr.setThumbnailUuid(bvDocInfo.thumbnailUuid);
        projDocAttr.enterpriseId = bvDocInfo.enterpriseId;
        return projDocAttr;
    }

    @Override
    public void onSuccess(String taskId, FileInfo fileInfo) {
        DownloadRecord downloadRecord = mapDownload.get(taskId);
        if (downloadRecord != null) {
            downloadRecord.downloadProgress = 100;
            downloadRecord.fileStatus = DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST;
            for (DownloadRecord.ProjDocAttr info : downloadRecord.vList) {
                // Each attribute gets its own copy under a path built from its file UUID and name,
                // unless that path is already the temp file.
                String needCopyPath = formatProjDocPath(info.FileUUID, info.FileName + "." + info.FileExt);
                if (!downloadRecord.tempFilePath.equals(needCopyPath)) {
                    FileUtil.copyFile(downloadRecord.tempFilePath, needCopyPath);
                }
            }
            updateDownloadRecordToDB(downloadRecord);
            if(downloadInBack){
                mapDownload.remove(taskId);
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
                // In background mode the finished file is also copied into the camera directory
                // and a media-scan broadcast is sent so the gallery picks it up.
                String desFilePath = ProjDocUtils.getCameraDirectory() + File.separator + FileUtil.getFileName(fileInfo.finalFileName);
                FileUtil.copyFile(fileInfo.finalFileName,desFilePath);
                AppContext.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(desFilePath))));
            }else {
                // Foreground mode publishes the task success, then a count event with no task id.
                publishDownloadEvent(taskId, EVENT.SUCCESS, 0, null);
                publishDownloadEvent(null, EVENT.COUNT, 0, null);
            }
        }

    }
    @Override
    public String startDownload(DownloadRecord.ProjDocAttr info) {
        collectLog(info.ProjID, info.FileExt);
        downloadInBack = false;
        LbDownloadMgrProxy.getFileDownloadJobMgr().addObserver(this);
       return  super.startDownload(info);
    }


    /**
     * Rebuilds mapDownload from every stored download row (all four statuses) for the enterprise;
     * passing -100 removes the enterprise filter in getInfosFromDb.
     */
    public void initDownloadRecordEnterprise(int enterpriseId) {
        LbDownloadMgrProxy.getFileDownloadJobMgr().addObserver(this);

        mapDownload.clear();
        List<ProjDocDownload> dbInMem = null;
        //查询下载的所有数据
        dbInMem = getInfosFromDb(-1,enterpriseId);
        List<DocPoBase> projDocPoList = convertToPoBase(dbInMem);
        String taskId;
        DownloadRecord oldRecord = null;

        if (projDocPoList != null) {
            for (DocPoBase info : projDocPoList) {
                // Rows that produce no task id are skipped; rows sharing a task id are merged into
                // one record, each adding its attribute to that record's vList.
                taskId = formatTaskId(info);
                if (taskId == null || taskId.isEmpty())
                    continue;

                if (!mapDownload.containsKey(taskId)) {
                    DownloadRecord item = new DownloadRecord();
                    item.taskId = taskId;

                    String filename = info.getFileName() + "." + info.getFileExt();
                    item.tempFilePath = getTempDownloadFilePath(info.getFileUUID(), filename);
                    item.downloadProgress = info.getDownloadProgress().intValue();
                    item.fileStatus = DownloadRecord.PROJ_DOC_STATUS.valueOf(info.getFileStatus().intValue());
                    // An in-progress status read from the database is turned into stopped, since a
                    // rebuilt map has no running job behind it.
                    item.fileStatus =   (item.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) ?
                            DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP : item.fileStatus;

                    FileKeyInfo fileKeyInfo = new FileKeyInfo();
                    fileKeyInfo.fileUUID = info.getFileUUID();
                    fileKeyInfo.fileType = info.getFileType();
                    item.fileKeyInfo = fileKeyInfo;
                    item.startTime = info.getStartTime(); //记录开始时间

                    mapDownload.put(taskId, item);
                    oldRecord = item;
                }
                else {
                    oldRecord = mapDownload.get(taskId);
                }

                DownloadRecord.ProjDocAttr attr = convert(info, new DownloadRecord.ProjDocAttr());
                oldRecord.vList.add(attr);
            }
        }
    }

    /**
     * loadDataType 0 selects unfinished rows, 1 finished rows and -1 both; any other value adds no
     * status. A query exception returns null.
     */
    protected List<ProjDocDownload> getInfosFromDb(int loadDataType,int enterpriseId) {
        List<ProjDocDownload> dbInfos = null;
        try {
            QueryBuilder<ProjDocDownload> projDocDownloadQueryBuilder = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder();
            List<Integer> status = new ArrayList<Integer>() ;
            if(loadDataType == 0){
                Integer status1 = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING.value();
                Integer status2 = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP.value();
                Integer status3 = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD.value();
                status.add(status1);
                status.add(status2);
                status.add(status3);
            }else if (loadDataType == 1){
                Integer status1 = DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST.value();
                status.add(status1);
            }else if(loadDataType == -1){
                Integer status1 = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING.value();
                Integer status2 = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP.value();
                Integer status3 = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD.value();
                Integer status4 = DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST.value();
                status.add(status1);
                status.add(status2);
                status.add(status3);
                status.add(status4);
            }
            if(enterpriseId != -100)
                projDocDownloadQueryBuilder.where(ProjDocDownloadDao.Properties.enterpriseId.eq(enterpriseId),ProjDocDownloadDao.Properties.FileStatus.in(status));
            else
                projDocDownloadQueryBuilder.where(ProjDocDownloadDao.Properties.FileStatus.in(status));

            dbInfos = projDocDownloadQueryBuilder.list();

        } catch (Exception e) {
            Logger.log(LOG_TAG, Logger.getStackTraceString(e));
        }

        return dbInfos;
    }
    private void collectLog(Long projId, String fileType) {
    }

    /**
     * Removes the database row for the DocID and then the file UUID folder under the project docs
     * path; mapDownload is not changed.
     */
    public void deleteExistFile(String docId){
        ProjDocDownload downloadInfo = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder()
                .where(ProjDocDownloadDao.Properties.docId.eq(docId))
                .unique();
        if(downloadInfo != null){
            DaoManager.getInstance().getProjDocDownloadDao().delete(downloadInfo);
            //delete disk file
            FileUtil.deleteRecursively(StorageHelper.getProjectDocsPath() + "/" + downloadInfo.getFileUuid(), true);
        }
    }

    /**
     * Writes the new time to the stored row if one exists, then to every in-memory attribute with
     * that DocID across all records. The inner break stops after the first match per record only,
     * and any exception is logged.
     */
    public void updateLastOpenTime(long time ,String docId){
        try {
            ProjDocDownloadDao projDocDownloadDao = DaoManager.getInstance().getProjDocDownloadDao();
            ProjDocDownload projDocDownload = projDocDownloadDao.queryBuilder()
                    .where(ProjDocDownloadDao.Properties.docId.eq(docId))
                    .unique();
            if(projDocDownload != null){
                projDocDownload.setLastOpenTime(time);
                projDocDownloadDao.insertOrReplace(projDocDownload);
            }
            if(mapDownload == null || mapDownload.isEmpty()){
                return;
            }
            Iterator<Map.Entry<String,DownloadRecord>> iterator = mapDownload.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String,DownloadRecord> entry = iterator.next();
                Vector<DownloadRecord.ProjDocAttr> docTaskList = entry.getValue().vList;
                for (DownloadRecord.ProjDocAttr attr:docTaskList){
                    if(attr.DocID.equals(docId)){
                        attr.lastOpenTime = time;
                        break;
                    }
                }
            }
        }catch (Exception e){
            Logger.log(LOG_TAG, Logger.getStackTraceString(e));
        }

    }
}
