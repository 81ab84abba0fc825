/*
 * Reconciles the DWG drawings already downloaded for a department and project with the server's
 * copies, and turns them into list items. checkDwgUpdate loads the local download rows and sends
 * their doc ids through applyCheckUpdate. For each row, resolveStatus then picks NORMAL, UPDATE or
 * DELETE, and toDwgInfo builds the item from the row and that status. resolveStatus runs first on
 * each row because it may rename the file, rewrite the database through updateLocalRecord and
 * patch the in-memory row, so the item shows the server's values. A successful check clears and
 * refills the shared DrawingStateCache; a failed one marks every row NORMAL and leaves the cache
 * as it was.
 */
package com.selroria.drawings.job;

import com.selroria.drawings.common.DwgFileStatus;
import com.selroria.drawings.jobparam.CheckDwgUpdateEvent;
import com.selroria.drawings.jobparam.GetDwgFileListEvent;
import com.selroria.drawings.state.DrawingStateCache;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.DocThumbnail;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步dwg列表
 */
public class DwgSyncJob extends CheckDwgUpdateJob {

    /**
     * Must
     */
    public DwgSyncJob(Object o) {
        super(o);
    }

    @Override
    protected Object doExecute(Object o) throws Throwable {
        return queryCheckUpdate(o);
    }

    @Override
    protected CheckDwgUpdateEvent queryCheckUpdate(Object o) throws Throwable {
        // A parameter of any other type fails here with ClassCastException; this is the parent's
        // hook, reached through doExecute.
        CheckDwgUpdateEvent.Arg arg = (CheckDwgUpdateEvent.Arg) o;
        return checkDwgUpdate(arg);
    }

    /**
     * 获取图纸状态，并更新下载库
     *
     * @param arg
     * @return
     */
    public static CheckDwgUpdateEvent checkDwgUpdate(CheckDwgUpdateEvent.Arg arg) {
        CheckDwgUpdateEvent event = new CheckDwgUpdateEvent();

        //更新图纸状态
        List<GetDwgFileListEvent.DwgInfo> result = new ArrayList<GetDwgFileListEvent.DwgInfo>();

        //1.获取本地已缓存文件
        List<ProjDocDownload> localFiles = DrawingUtils.queryDwgDownloads(arg.deptId, arg.ppid);
        // With no local drawings no server call is made, and event.result is not assigned by this
        // method.
        if (localFiles.isEmpty()) {
            event.isSucc = true; //无任何本地图纸
        } else {
            //2.查询服务器覆盖情况
            CheckDwgUpdateEvent.Param introspectionArg = new CheckDwgUpdateEvent.Param();
            List<String> docIdList = new ArrayList<String>();
            for (ProjDocDownload localFile : localFiles) {
                docIdList.add(localFile.getDocId());
            }
            introspectionArg.docIdList = docIdList;
            // Fills event.isSucc and event.result with the server's entries for these doc ids,
            // which the success branch below reads.
            CheckDwgUpdateJob.applyCheckUpdate(introspectionArg, event);

            if (event.isSucc) {
                //依据状态更新
                DrawingStateCache.getInstance().clear();
                // The whole cache is cleared, not only these doc ids, so states stored for other
                // drawings are dropped too, including the PDF states RecentPdfDrawingJob puts into
                // the same singleton.
                for (ProjDocDownload localFile : localFiles) {
                    DwgFileStatus dwgStatus = resolveStatus(localFile, event.result);
                    result.add(toDwgInfo(localFile, dwgStatus));

                    DrawingStateCache.getInstance().putDrawing(localFile.getDocId(), dwgStatus);
                }
            } else {
                // When the server check fails the local rows are still listed, each with a fresh
                // status set to NORMAL and no server uuid or file type.
                for (ProjDocDownload localFile : localFiles) {
                    DwgFileStatus dwgStatus = new DwgFileStatus();
                    dwgStatus.updateStatus = GetDwgFileListEvent.UpdateStatus.NORMAL;
                    result.add(toDwgInfo(localFile, dwgStatus));
                }
            }
            // Replaces the server list left in event.result by applyCheckUpdate with one entry per
            // local row, in local order; InitDwgListJob shows this list as its recent group.
            event.result = result;
        }
        return event;
    }

    /**
     * Copies the download row's columns into a list item. The thumbnail path is reported as the
     * MD5 and the file size is narrowed to int. The three status fields come from status, or from
     * the row with NORMAL when status is null.
     */
    public static GetDwgFileListEvent.DwgInfo toDwgInfo(ProjDocDownload localFile, DwgFileStatus status) {
        GetDwgFileListEvent.DwgInfo result = new GetDwgFileListEvent.DwgInfo();

        // Dwg专用字段
        result.docId = localFile.getDocId();

        result.ppId = localFile.getProjId();
        result.docType = localFile.getDocType();
        result.enterpriseId = localFile.getEnterpriseId();

        result.modifyTimeMills = DateUtils.parseDateTime(localFile.getUpdateTime());
        result.modifyUser = localFile.getUpdatePerson();
        if (localFile.getProjDoc() != null && localFile.getProjDoc().getPath() != null) {
            result.fileMD5 = localFile.getProjDoc().getPath();
        }
        result.weaveTimeMills = DateUtils.parseDateTime(localFile.getWeaveTime());
        result.fileName = localFile.getFileName();
        // A substring test, not a suffix test. "plan" with fileExt "dwg" becomes "plan.dwg", while
        // "plan.Dwg" also gets ".dwg" appended.
        if (!result.fileName.contains(".dwg") && !result.fileName.contains(".DWG")) {
            result.fileName += "." + localFile.getFileExt();
        }
        result.fileUUID = localFile.getFileUuid();
        result.extension = localFile.getFileExt();
        // The cast keeps the low 32 bits, so sizes of 2^31 bytes or more come out negative.
        result.fileSize = (int) localFile.getFileSize().longValue();
        result.relType = localFile.getRelateInfo();

        /* 图纸状态字段 */
        if (status != null) {
            // For an UPDATE status, serverUuid and fileType come from the server's entry.
            result.serverUuid = status.serverUuid;
            result.fileType = status.fileType;
            result.updateStatus = status.updateStatus;
        } else {
            result.serverUuid = localFile.getFileUuid();
            result.fileType = localFile.getFileType();
            result.updateStatus = GetDwgFileListEvent.UpdateStatus.NORMAL;
        }

        return result;
    }


    /**
     * Returns one local row's status from the first server entry with the same docId. A matching
     * fileUUID gives NORMAL, and syncs name, relType and modify time when any of them differs. A
     * different fileUUID gives UPDATE with the server's uuid and fileType, and no match gives
     * DELETE. Example: local name plan with ext dwg equals server plan.dwg, so nothing is
     * rewritten, while server plan-v2.dwg triggers a rename.
     */
    private static DwgFileStatus resolveStatus(ProjDocDownload localFile, List<GetDwgFileListEvent.DwgInfo> result) {
        DwgFileStatus status = new DwgFileStatus();
        //找到对应的文件
        for (GetDwgFileListEvent.DwgInfo info : result) {
            if (!info.docId.equals(localFile.getDocId())) //docid 不对应，跳过
                continue;
            else {
                //1. docid 一致
                if (info.fileUUID.equals(localFile.getFileUuid())) {//服务端文件存在且未更新
                    //更新重要文件信息,避免用户在云端的修改
                    if (!info.fileName.equals(localFile.getFileName() + "." + localFile.getFileExt()) ||
                            info.relType != localFile.getRelateInfo()
                            || !(DateUtils.formatTimeMillis(info.modifyTimeMills, true).equals(localFile.getUpdateTime()))
                            ) {
                        //更新本地（Name等 数据库和文件名）
                        updateLocalRecord(info);

                        //更新数据库的其他字段信息以便列表页正常展示
                        localFile.setFileName(FileUtil.getFileNameWithoutExtension(info.fileName));
                        // These setters change only the row object passed in, so its later
                        // toDwgInfo call shows the new values; the database itself was written by
                        // updateLocalRecord on its own queried copy.
                        localFile.setRelateInfo(info.relType);
                        localFile.setUpdateTime(DateUtils.formatTimeMillis(info.modifyTimeMills, true));
                        localFile.setUpdatePerson(info.modifyUser);

                    }
                    //更新UI元素状态
                    status.updateStatus = GetDwgFileListEvent.UpdateStatus.NORMAL;
                    return status;
                } else {//服务端文件已更新
                    status.serverUuid = info.fileUUID;
                    status.fileType = info.fileType;
                    status.updateStatus = GetDwgFileListEvent.UpdateStatus.UPDATE;
                    return status;
                }
            }
        }
        //2. docid 不一致
        status.updateStatus = GetDwgFileListEvent.UpdateStatus.DELETE;
        return status;
    }

    /**
     * 更新本地的图纸
     */
    private static void updateLocalRecord(GetDwgFileListEvent.DwgInfo info) {
        // Looks up the stored row by docId with unique(), then renames the file on disk, updates
        // the thumbnail and saves the row. The rename must come first because it builds the old
        // path from the stored name and extension before setFileName overwrites them. The new path
        // uses the server name, which already carries its extension.
        if (info != null) {
            ProjDocDownloadDao projDocDownloadDao = DaoManager.getInstance().getProjDocDownloadDao();
            ProjDocDownload projDocDownload = projDocDownloadDao.queryBuilder().where(ProjDocDownloadDao.Properties.docId.eq(info.docId)).unique();
            //本地文件改名
            FileUtil.renameFile(ProjDocUtils.getDocFilePath(projDocDownload.getFileUuid(), projDocDownload.getFileName() + "." + projDocDownload.getFileExt()),
                    ProjDocUtils.getDocFilePath(projDocDownload.getFileUuid(), info.fileName));
            //更新缩略图信息
            DocThumbnail docThumbnail = projDocDownload.getProjDoc();
            if (docThumbnail != null) {
                // The thumbnail md5 column gets the server file name without its extension.
                docThumbnail.setMd5(FileUtil.getFileNameWithoutExtension(info.fileName));
                DaoManager.getInstance().getFileInfoDao().insertOrReplace(docThumbnail);
            }
            //更新数据库的其他字段信息以便列表页正常展示
            projDocDownload.setFileName(FileUtil.getFileNameWithoutExtension(info.fileName));
            projDocDownload.setRelateInfo(info.relType);
            projDocDownload.setUpdateTime(DateUtils.formatTimeMillis(info.modifyTimeMills, true));
            projDocDownload.setUpdatePerson(info.modifyUser);
            projDocDownloadDao.insertOrReplace(projDocDownload);
        }
    }

}
