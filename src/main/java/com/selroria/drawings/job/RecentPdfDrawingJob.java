/*
 * Lists the PDF drawings downloaded for a department and project, each with an update status. On
 * an init call it asks the server about the rows' file keys and matches each row against the reply
 * in compareWithServer. It then clears the shared DrawingStateCache and stores each result there
 * by docId. Without init no request is sent, and the branch taken depends on the initial isSucc of
 * a fresh result object; the cache branch reads states stored by an earlier run, and DwgSyncJob
 * clears the same cache. toPdfEntity builds each list entry from the row and its state.
 */
package com.selroria.drawings.job;

import android.text.TextUtils;

import com.selroria.drawings.jobparam.PdfDrawingEvent;
import com.selroria.drawings.state.DrawingStateCache;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Summary: 实际就是返回一个列表，里面包含着pdf文件相关信息和标签。
 * 获取最近浏览的pdf图纸
 */
public class RecentPdfDrawingJob extends ParamJob<Object> {

    /**
     * MUST
     */
    protected RecentPdfDrawingJob() {
        super(null);
    }

    @Override
    protected Object doExecute(Object objParam) throws Throwable {
        return runRecent(objParam);
    }

    /**
     * // 实际上是返回一个列表，里面包含着pdf文件相关信息和标签
     *
     * @param objParam
     * @return
     */
    protected PdfDrawingEvent.GetRecentlyPdfDrawingResult runRecent(Object objParam) throws Throwable {
        PdfDrawingEvent.GetRecentlyPdfDrawingParam param = (PdfDrawingEvent.GetRecentlyPdfDrawingParam) objParam;
        return getRecentlyPdfDrawing(param);
    }

    /**
     * 获取和更新最近浏览的pdf图纸
     */
    public static PdfDrawingEvent.GetRecentlyPdfDrawingResult getRecentlyPdfDrawing(PdfDrawingEvent.GetRecentlyPdfDrawingParam param) {
        PdfDrawingEvent.GetRecentlyPdfDrawingResult result = new PdfDrawingEvent.GetRecentlyPdfDrawingResult();
        List<PdfDrawingEvent.PdfDrawingEntity> tempPdfDrawingList = new ArrayList<PdfDrawingEvent.PdfDrawingEntity>();

        //1.获取本地已缓存文件
        List<ProjDocDownload> localFiles = DrawingUtils.queryPdfDownloads(param.deptId, param.ppid);
        // A null or empty query result returns success with dwgEntityList left unset.
        if (localFiles == null || localFiles.isEmpty()) {
            result.isSucc = true; //无任何本地图纸
        } else {
            //2.查询服务器覆盖情况
            PdfDrawingEvent.GetPdfDrawingResult serverResult = new PdfDrawingEvent.GetPdfDrawingResult();
            //2.1 如果是首次初始化，则从服务端进行图纸状态检查
            if (param.isInit) {
                List<String> pdfKeyList = new ArrayList<String>();
                for (ProjDocDownload localFile : localFiles) {
                    // PDFs are matched by fileUuid, the file key, not by docId as DWG drawings
                    // are.
                    pdfKeyList.add(localFile.getFileUuid());
                }
                PdfDrawingEvent.GetPdfDrawingParam getPdfDrawingListParam = new PdfDrawingEvent.GetPdfDrawingParam();
                getPdfDrawingListParam.deptId = param.deptId;
                getPdfDrawingListParam.pdfKeyList = pdfKeyList;
                serverResult = GetPdfDrawingListJob.queryPdfDrawingListByParam(getPdfDrawingListParam);
            }

            //2.2 更新
            if (serverResult.isSucc) {
                //依据状态更新
                DrawingStateCache.getInstance().clear();
                // Every stored state is cleared first, DWG ones included. Without isInit the
                // result object here was never sent, so its initial isSucc and pdfList alone
                // decide this branch and the statuses it computes.
                for (ProjDocDownload localFile : localFiles) {
                    PdfDrawingEvent.PdfDrawingStateBean pdfDrawingStateBean = compareWithServer(localFile, serverResult.pdfList);
                    tempPdfDrawingList.add(toPdfEntity(localFile, pdfDrawingStateBean));

                    DrawingStateCache.getInstance().putState(localFile.getDocId(), pdfDrawingStateBean);
                }
            } else {//服务端无新数据时，以本地为准
                for (ProjDocDownload localFile : localFiles) {
                    // Reads the state stored by an earlier compare run under the same docId.
                    PdfDrawingEvent.PdfDrawingStateBean pdfDrawingStateBean = DrawingStateCache.getInstance().getState((localFile.getDocId()));
                    tempPdfDrawingList.add(toPdfEntity(localFile, pdfDrawingStateBean));
                }
            }
            result.dwgEntityList = tempPdfDrawingList;
        }

        return result;
    }

    /**
     * Builds the list entry from the download row, taking updateStatus from the state bean and
     * always setting status to FILE_EXIST; a null row gives an empty entity.
     */
    public static PdfDrawingEvent.PdfDrawingEntity toPdfEntity(ProjDocDownload localFile, PdfDrawingEvent.PdfDrawingStateBean stateBean) {
        PdfDrawingEvent.PdfDrawingEntity pdfDrawingEntity = new PdfDrawingEvent.PdfDrawingEntity();
        if (localFile != null) {
            pdfDrawingEntity.pdfName = localFile.getFileName();

            // 添加文件后缀
            if (FileUtil.getFileExtension(localFile.getFileName()) == null) {
                // Appends the stored extension only when the name has none, e.g. name floor with
                // ext pdf gives floor.pdf.
                pdfDrawingEntity.pdfName += "." + localFile.getFileExt();
            }

            pdfDrawingEntity.ppid = localFile.getProjId();
            // docId must hold a decimal int, or parseInt throws NumberFormatException.
            pdfDrawingEntity.pdfId = Integer.parseInt(localFile.getDocId());
            pdfDrawingEntity.pdfKey = localFile.getFileUuid();
            pdfDrawingEntity.pdfSize = localFile.getFileSize();
            pdfDrawingEntity.modifyTime = DateUtils.parseDateTime(localFile.getUpdateTime());
            pdfDrawingEntity.modifyUser = localFile.getUpdatePerson();
            pdfDrawingEntity.lastOpenTime = localFile.getLastOpenTime();
            if (localFile.getProjDoc() != null && localFile.getProjDoc().getPath() != null) {
                pdfDrawingEntity.pdfMd5 = localFile.getProjDoc().getPath();
            }
            pdfDrawingEntity.updateStatus = stateBean.status;
            pdfDrawingEntity.status = DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST;
        }

        return pdfDrawingEntity;
    }

    /**
     * 把本地的图纸信息和服务端的图纸信息作比较，然后装载到结果对象中
     *
     * @param localFile    本地的图纸信息
     * @param remoteDrawings 服务端的图纸信息
     */
    private static PdfDrawingEvent.PdfDrawingStateBean compareWithServer(ProjDocDownload localFile, List<PdfDrawingEvent.PdfDrawingEntity> remoteDrawings) {
        // Decides one row's state from the first non-null server entry whose pdfId matches the
        // docId. The same pdfKey gives NORMAL, and a different pdfKey gives UPDATE with the server
        // key as serverUuid. No match, or an empty or null list, gives DELETE.
        PdfDrawingEvent.PdfDrawingStateBean result = new PdfDrawingEvent.PdfDrawingStateBean();

        if (remoteDrawings == null || remoteDrawings.isEmpty()) {
            result.status = PdfDrawingEvent.UpdateStatus.DELETE;
            return result;
        }
        //找到对应的文件
        for (PdfDrawingEvent.PdfDrawingEntity remoteDrawing : remoteDrawings) {
            if (remoteDrawing == null) continue;

            // The int pdfId is compared as text, so pdfId 1024 matches docId "1024" but not
            // "01024".
            if (!TextUtils.equals("" + remoteDrawing.pdfId, localFile.getDocId())) //docid 不对应，跳过
                continue;

            //1. docid 一致
            if (TextUtils.equals(remoteDrawing.pdfKey, localFile.getFileUuid())) {//服务端文件存在且未更新
                //更新重要文件信息,避免用户在云端的修改
                if (!remoteDrawing.pdfName.equals(localFile.getFileName() + "." + localFile.getFileExt())
                        ) {

                    //更新数据库的其他字段信息以便列表页正常展示
                    localFile.setFileName(FileUtil.getFileNameWithoutExtension(remoteDrawing.pdfName));
                    // A rename on the server is applied only to this row object (name, modify time
                    // and user); no DAO call saves it here, unlike the DWG path in DwgSyncJob.
                    localFile.setUpdateTime(DateUtils.formatTimeMillis(remoteDrawing.modifyTime, true));
                    localFile.setUpdatePerson(remoteDrawing.modifyUser);

                }
                //更新UI元素状态
                result.status = PdfDrawingEvent.UpdateStatus.NORMAL;
                return result;
            } else {   //服务端文件已更新
                result.serverUuid = remoteDrawing.pdfKey;
                result.fileType = 2;
                result.status = PdfDrawingEvent.UpdateStatus.UPDATE;
                return result;
            }

        }
        //2. docid 不一致
        result.status = PdfDrawingEvent.UpdateStatus.DELETE;
        return result;
    }

}
