/*
 * Uploads an edited DWG drawing to replace its server copy or to sit beside it, then updates local
 * storage to match. When shouldCheckUpdate is set, runUpload requires the view to report changes
 * and saves the view to a temp file. It then checks the server entry for the docId and overwrites
 * (uploadType 0) only if the server MD5 or UUID still equals the local one; otherwise it reports
 * serverHasUpdate. uploadFile sends the temp file, posts its MD5, size and UUID, and on success
 * rewrites the local row and folder (type 0) or adds a row and folder for the copy (type 1).
 */
package com.selroria.drawings.job;

import android.text.TextUtils;

import com.selroria.drawings.jobparam.CheckDwgUpdateEvent;
import com.selroria.drawings.jobparam.UploadDwgFileEvent;
import com.selroria.drawings.state.DrawingStateCache;
import com.selroria.drawings.storage.DrawingAssetManager;
import com.selroria.drawings.ui.view.DrawingSurfaceView;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.upload.UploadFileJob;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.DocThumbnail;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.jobs.GetDocDetailJob;
import com.selroria.mylubancommon.util.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 上传dwg
 */
public class UploadDwgFileJob extends UploadFileJob<Object> {

    /**
     * Retrofit interface whose uploadDwg posts the upload Arg as the body and returns the reply as
     * a String, which uploadFile reads as the new doc id.
     */
    public interface Rest {

        /**
         * 覆盖图纸
         *
         * @throws Exception
         */
        @POST("rs/pds/docinfos/editconstructiondrawing")
        public Call<String> uploadDwg(@Body final UploadDwgFileEvent.Arg arg) throws Exception;

    }


    /**
     * MUST
     */
    public UploadDwgFileJob(Object arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return runUpload(arg);
    }

    protected UploadDwgFileEvent runUpload(Object arg) throws Throwable {
        UploadDwgFileEvent uploadDwgFileEvent = new UploadDwgFileEvent();
        UploadDwgFileEvent.Param uploadDwgFileParam = (UploadDwgFileEvent.Param) arg;
        // The temp path is the temp dir plus the drawing's file name, e.g. <dir>/plan.dwg for a
        // drawing at <folder>/plan.dwg. It is stored in the param because uploadFile reads it and
        // may rename it.
        String dwgNewPath = DrawingAssetManager.getTempDir() + File.separator + FileUtil.getFileName(uploadDwgFileParam.dwgFile.filePath);
        uploadDwgFileParam.tempPath = dwgNewPath;
        //上传覆盖之前 查检本地是否有改动
        if (uploadDwgFileParam.shouldCheckUpdate) {
            DrawingSurfaceView drawingView = uploadDwgFileParam.surfaceView;
            if (!drawingView.isModify()) {//本地没有修改
                uploadDwgFileEvent.isSucc = false;
                uploadDwgFileEvent.errMsg = "本地图纸没有变更";
                uploadDwgFileEvent.localHasModify = false;
                return uploadDwgFileEvent;
            }

            DwgFile dwgFile = uploadDwgFileParam.dwgFile;

            //避免上次的缓存文件没有删除
            if (FileUtil.fileExists(dwgNewPath)) {
                // Clears a copy left by an earlier run so saveFile writes a fresh one.
                FileUtil.deleteFile(dwgNewPath);
            }

            if (!drawingView.saveFile(dwgNewPath)) {//存储错误
                //本地图像保存失败
                Logger.log("drawing", "save dwg file to sdcard failed!");
                uploadDwgFileEvent.isSucc = false;
                uploadDwgFileEvent.errMsg = "保存图纸失败";
                return uploadDwgFileEvent;
            }

            CheckDwgUpdateEvent.Param dwgUpdateParam = new CheckDwgUpdateEvent.Param();
            List<String> docIdList = new ArrayList<String>();
            docIdList.add(dwgFile.docId);
            dwgUpdateParam.docIdList = docIdList;
            //查询服务器是否有更新
            CheckDwgUpdateEvent checkDwgUpdateEvent = new CheckDwgUpdateEvent();
            DwgSyncJob.applyCheckUpdate(dwgUpdateParam, checkDwgUpdateEvent);

            // A failed check skips the comparison and falls through to the plain upload with the
            // caller's uploadType.
            if (checkDwgUpdateEvent.isSucc) {

                String serverMd5;
                String serverUUID;

                //已在服务器已经被删除，无法上传
                if (checkDwgUpdateEvent.result.isEmpty()) {
                    // No server entry for the docId means the drawing was deleted on the server.
                    uploadDwgFileEvent.isSucc = false;
                    uploadDwgFileEvent.errMsg = "服务端图纸已删除，无法上传";
                    return uploadDwgFileEvent;
                }
                serverMd5 = checkDwgUpdateEvent.result.get(0).fileMD5;
                serverUUID = checkDwgUpdateEvent.result.get(0).fileUUID;


                // Either non-empty local value matching is enough: an empty md5 with an equal uuid
                // still overwrites, while both differing is treated as a server update.
                if (((!TextUtils.isEmpty(dwgFile.md5) && serverMd5.equals(dwgFile.md5))
                        || (!TextUtils.isEmpty(dwgFile.uuid) && serverUUID.equals(dwgFile.uuid)))) {//服务端无更新，覆盖上传(uploadType=0)
                    uploadDwgFileParam.uploadType = 0;
                    uploadDwgFileEvent = uploadFile(uploadDwgFileParam, uploadDwgFileEvent);
                    return uploadDwgFileEvent;
                } else {//服务端有更新，提示用户
                    uploadDwgFileEvent.isSucc = false;
                    uploadDwgFileEvent.serverHasUpdate = true;
                    return uploadDwgFileEvent;
                }
            }
        }
        // Reached without the check or after a failed check. Only the checked branch writes
        // tempPath, so the file must already be there, e.g. left by an earlier run that returned
        // serverHasUpdate.
        uploadDwgFileEvent = uploadFile(uploadDwgFileParam, uploadDwgFileEvent);
        return uploadDwgFileEvent;
    }

    /**
     * Fills the REST Arg from the drawing, uploads the temp file, calls uploadDwg and then updates
     * local storage. On upload failure it sets errMsg and returns; when cancelled it returns
     * without the REST call. A failure while updating local storage is only logged, and the temp
     * file is still deleted.
     */
    private UploadDwgFileEvent uploadFile(UploadDwgFileEvent.Param uploadDwgFileParam, UploadDwgFileEvent uploadDwgFileEvent) {
    /* 上传图纸 start */
        RestInvoker.RestResult restResult = null;
        uploadDwgFileParam.arg = new UploadDwgFileEvent.Arg();
        uploadDwgFileParam.arg.docId = uploadDwgFileParam.dwgFile.docId;
        uploadDwgFileParam.arg.fileName = uploadDwgFileParam.dwgFile.docName;
        uploadDwgFileParam.arg.ppId = uploadDwgFileParam.dwgFile.ppid;
        uploadDwgFileParam.arg.uploadType = uploadDwgFileParam.uploadType;
        UploadDwgFileEvent.Arg uploadArg = uploadDwgFileParam.arg;
        Map<String, FileMetaInfo> fileMap = null;
        Set<String> filePathsNeedUpload = new HashSet<String>();
        // Type 1 uploads a copy: the temp file and the sent name both get the (1) suffix, e.g.
        // plan.dwg becomes plan(1).dwg, and tempPath follows the rename.
        if (uploadDwgFileParam.arg.uploadType.intValue() == 1) {
            String oldPath = uploadDwgFileParam.tempPath;
            String copyPath = buildCopyName(uploadDwgFileParam.tempPath);
            FileUtil.renameFile(oldPath, copyPath);
            uploadDwgFileParam.arg.fileName = buildCopyName(uploadDwgFileParam.arg.fileName);
            uploadDwgFileParam.tempPath = copyPath;
        }
        filePathsNeedUpload.add(uploadDwgFileParam.tempPath);
        if (!filePathsNeedUpload.isEmpty()) {
            initUploadFiles(filePathsNeedUpload);
            setUploadFileFlag(fileFlags);
            fileMap = startUpload(null);
            // A null map while the job is not cancelled counts as an upload failure; isSucc is not
            // set here.
            if (fileMap == null && !isCancelled()) {
                uploadDwgFileEvent.errMsg = "上传文件失败啦！";
                return uploadDwgFileEvent;
            }
        }

        if (!isCancelled()) {
            // Uploaded file metadata is keyed by the local path that was sent.
            FileMetaInfo metaInfo = fileMap.get(uploadDwgFileParam.tempPath);
            uploadArg.md5 = metaInfo.fileMD5;
            // The size is narrowed to int for the request, while the long size is kept for the
            // database.
            uploadArg.size = (int) metaInfo.fileSize;
            uploadArg.uuid = metaInfo.fileUUID;
            restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                    RestInvoker.getMethod(Rest.class, "uploadDwg", uploadArg),
                    uploadArg);
            uploadDwgFileEvent.fill(restResult);
            // The reply body is the doc id of the saved drawing, used as the key of the new row
            // for type 1.
            String newDocId = (String) restResult.result;

            if (uploadDwgFileEvent.isSucc) {
                uploadDwgFileEvent.uuid = metaInfo.fileUUID;
                uploadDwgFileEvent.docID = newDocId;
                uploadDwgFileEvent.md5 = metaInfo.fileMD5;
    /* 上传图纸 end */


    /* 更新本地dwg文件存储 start */
                try {
                    //本地dwg的md5更新
                    String newMd5 = metaInfo.fileMD5;
                    long newSize = metaInfo.fileSize;
                    String newUUID = metaInfo.fileUUID;
                    ProjDocDownloadDao projDocDownloadDao = DaoManager.getInstance().getProjDocDownloadDao();
                    ProjDocDownload projDocDownload = projDocDownloadDao.queryBuilder().where(ProjDocDownloadDao.Properties.docId.eq(uploadDwgFileParam.arg.docId)).unique();
                    DocThumbnail docThumbnail = projDocDownload.getProjDoc();
                    String path = uploadDwgFileParam.dwgFile.filePath;
                    String name = FileUtil.getFileName(path);

                    // Column mapping used here: the thumbnail path holds the MD5, length holds the
                    // size, and uuid holds the file UUID. In the download row, fileUuid holds the
                    // UUID and fileSize holds the size. DwgSyncJob.toDwgInfo reads the same
                    // columns.
                    if (uploadDwgFileParam.arg.uploadType.intValue() == 0) {
                        // An overwrite keeps the docId; the thumbnail and download row get the new
                        // MD5, size and UUID in place.
                        docThumbnail.setPath(newMd5);
                        docThumbnail.setLength(newSize);
                        docThumbnail.setUuid(newUUID);
                        DaoManager.getInstance().getFileInfoDao().insertOrReplace(docThumbnail);
                        projDocDownload.setFileUuid(newUUID);
                        projDocDownload.setFileSize(newSize);
                        projDocDownloadDao.insertOrReplace(projDocDownload);

                        //先copy temp文件到原始文件位置 然后将原始文件夹重命名为新uuid
                        FileUtil.copyFile(uploadDwgFileParam.tempPath, path);
                        // The copy happens before the rename because path points into the old
                        // folder: root/oldFolder/plan.dwg is overwritten, then the folder becomes
                        // root/<newUUID>, and filePath points at the file inside it.
                        String oldPath = FileUtil.getParentDirectory(path);//原始文件夹位置
                        String newPath = FileUtil.getParentDirectory(oldPath) + File.separator + newUUID;//新文件夹位置
                        FileUtil.renameFile(oldPath, newPath);

                        uploadDwgFileEvent.filePath = newPath + File.separator + name;
                        //无须刷新 直接更新本地即可
                        DrawingStateCache.getInstance().setDwgUpdated(true);
                    } else if (uploadDwgFileParam.arg.uploadType.intValue() == 1) {

                        // A copy gets its own new thumbnail row instead of changing the
                        // original's.
                        DocThumbnail docThumbnailOld = new DocThumbnail();
                        docThumbnailOld.setPath(newMd5);
                        docThumbnailOld.setLength(newSize);
                        docThumbnailOld.setUuid(newUUID);
                        DaoManager.getInstance().getFileInfoDao().insertOrReplace(docThumbnailOld);

                        //获得新图纸 modifyTime md5字段 等
                        GetProjDocEvent.ProjDocDetailRes res = GetDocDetailJob.fetchDocDetail(newDocId);
                        // The new drawing's modify time comes from the server detail, falling back
                        // to the original row's update time when that call fails.
                        String oldUpdateTime = projDocDownload.getUpdateTime();
                        String nowTime = DateUtils.formatTimeMillis(System.currentTimeMillis(), true);
                        String modifyTime;
                        if (res.isSucc) {
                            modifyTime = res.DocDetailRes.modifyTime;
                        } else {
                            modifyTime = oldUpdateTime;
                        }

                        // The new row is keyed by the returned doc id and copies the original
                        // row's other columns, with the copy name, the new UUID and size, the
                        // current time and the chosen modify time.
                        projDocDownloadDao.insertOrReplace(new ProjDocDownload(newDocId, buildCopyName(projDocDownload.getFileName()), projDocDownload.getFileExt()
                                , projDocDownload.getDocType(), projDocDownload.getProjId(), newUUID
                                , projDocDownload.getFileStatus(), newSize, nowTime
                                , projDocDownload.getDownloadProgress(), projDocDownload.getUpdatePerson(), projDocDownload.getRelateInfo(), projDocDownload.getWeaveTime()
                                , modifyTime, projDocDownload.getFileType(), projDocDownload.getEnterpriseId()
                                , projDocDownload.getThumbnailUuid(), null, projDocDownload.getDeptId()));
                        String uploadCopyName = buildCopyName(FileUtil.getFileName(path));
                        // The copy's folder is a sibling of the original's, named after the new
                        // UUID. The file is copied only when that folder did not exist and mkdirs
                        // succeeds, but filePath is set either way.
                        String newPath = FileUtil.getParentDirectory(FileUtil.getParentDirectory(path)) + File.separator + newUUID;
                        if (!FileUtil.fileExists(newPath)) {
                            if (new File(newPath).mkdirs()) {
                                FileUtil.copyFile(uploadDwgFileParam.tempPath, newPath + File.separator + uploadCopyName);
                            }
                        }

                        uploadDwgFileEvent.filePath = newPath + File.separator + uploadCopyName;
                        //无须刷新 直接更新本地即可
                        DrawingStateCache.getInstance().setDwgUpdated(true);
                    }
                    // The temp file is deleted after either branch, and in the catch below too.
                    FileUtil.deleteFile(uploadDwgFileParam.tempPath);
                } catch (Exception e) {
                    Logger.log("Job", "update local dwg md5 failed:" + e.toString());
                    FileUtil.deleteFile(uploadDwgFileParam.tempPath);
                }
    /* 更新本地dwg文件存储 end */
            }
        }

        return uploadDwgFileEvent;
    }

    /**
     * Adds (1) before the extension: plan.dwg gives plan(1).dwg and plan gives plan(1). A name
     * that already has the suffix gets another, as in plan(1)(1).dwg.
     */
    private String buildCopyName(String srcName) {
        String res = FileUtil.getFileNameWithoutExtension(srcName);
        String postfix = FileUtil.getFileExtension(srcName);
        if (TextUtils.isEmpty(postfix)) {
            res += "(1)";
        } else {
            res += "(1)." + postfix;
        }
        return res;
    }
}
