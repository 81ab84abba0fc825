/*
 * Prepares a PDF for preview in three stages. It downloads the file into userProDocDir/uuid/name
 * when the file is not there yet, optionally fetches the document's annotations, and then resolves
 * the signature images those annotations use. Signatures already in the image loader's cache are
 * recorded with a null source; the rest are fetched in one request and stored by uuid. Each early
 * return leaves result null, so only a full run sets isSucc true with a FormPDFInfo. Cancellation
 * is checked after each network stage.
 */
package com.selroria.lbcommon.business.previewpdf;

import android.text.TextUtils;

import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitPDFInfoJob extends ParamJob<InitPDFInfoEvent> {

    /**
     * This map is filled during the run and handed to the result as is, replacing FormPDFInfo's
     * own empty map.
     */
    private Map<String, ImageLoaderHelper.ImageSource> pathCache = new HashMap<>();

    public InitPDFInfoJob(Object arg) {
        super(arg);
    }

    @Override
    protected InitPDFInfoEvent doExecute(Object arg) throws Throwable {
        InitPDFInfoEvent ret = new InitPDFInfoEvent();

        InitPDFInfoEvent.Arg tempArg = (InitPDFInfoEvent.Arg) arg;

        String uuid = tempArg.pdfUuid;
        String pdfName = tempArg.pdfName;
        String coid = tempArg.coid;

        // For example, dir /d, uuid u1 and name a.pdf give /d/u1/a.pdf, which is both the
        // existence check and the download target.
        String pdfPath = tempArg.userProDocDir + File.separator + uuid + File.separator + pdfName;
        boolean shouldReqModifys = tempArg.shouldGetModify;

        // An existing file is reused as is; the download runs only when nothing exists at that
        // path.
        if (!FileUtil.fileExists(pdfPath)) {
            FileKeyInfo fileKeyInfo = new FileKeyInfo();
            fileKeyInfo.fileUUID = uuid;

            FileInfo fileInfo = new FileInfo();
            fileInfo.finalFileName = pdfPath;
            fileInfo.fileKeyInfo = fileKeyInfo;

            FileDownloader downloader = new FileDownloader("", fileInfo);
            downloader.setAdapter(new LbDownloadAdapter());
            downloader.setExceptionHandler(new LbExceptionHandler());
            if (tempArg.limitArg != null) {
                downloader.setOptions(tempArg.limitArg);
            }
            boolean isDownloadSuc = downloader.download();
            // A failed download or a cancellation stops here with result still null.
            if (!(isDownloadSuc || isCancelled())) return ret;
            if (isCancelled()) return ret;
        }

        GetDocModifysEvent modifysEvent = null;
        if (shouldReqModifys) {
            GetDocModifysEvent.Arg modifysArg = new GetDocModifysEvent.Arg();
            modifysArg.uuid = uuid;
            modifysArg.coid = coid;

            // The annotation request runs directly on this job's thread rather than as a queued
            // job.
            modifysEvent = GetDocModifysJob.reqDocMidifys(modifysArg);
            ret.fill(modifysEvent);
            // fill copies the annotation status; on failure its message is replaced with a fixed
            // one.
            if (!(ret.isSucc || isCancelled())) {
                ret.errMsg = "获取文件失败！";
                return ret;
            }
            if (isCancelled()) return ret;

            if (!modifysEvent.result.isEmpty()) {
                List<String> uncachedUuids = new ArrayList<>();
                List<ImageLoaderHelper.ImageSource> sourceSign = new ArrayList<>();
                for (GetDocModifysEvent.CoDocModifyResult result : modifysEvent.result) {
                    String uuidOrigin = result.signatureUuid;
                    // Duplicate uuids are skipped so each uncached signature is fetched once. For
                    // example, signatures s1, s1, s2 with only s2 cached give uncached [s1] and
                    // pathCache {s2: null}.
                    if (uuidOrigin != null && !TextUtils.isEmpty(uuidOrigin) && !uncachedUuids.contains(uuidOrigin)) {
                        if (null == ImageLoaderHelper.getInstance().findCachedFile(uuidOrigin)) {
                            uncachedUuids.add(uuidOrigin);
                        } else {
                            pathCache.put(uuidOrigin, null);
                        }
                    }
                }
                if (!uncachedUuids.isEmpty()) {
                    // One request covers all uncached uuids; a null or empty reply fails the whole
                    // job, even when some signatures were cached.
                    sourceSign = ImageLoaderHelper.getInstance().fetchSources(uncachedUuids, 1, null);
                    if (sourceSign == null || sourceSign.isEmpty()) {
                        ret.errMsg = "获取签名图片地址失败！";
                        return ret;
                    }
                }

                // Sources are keyed by the fileUUID they carry, so a requested uuid missing from
                // the reply stays absent from pathCache.
                for (ImageLoaderHelper.ImageSource source : sourceSign) {
                    pathCache.put(source.fileUUID, source);
                }
            }
            if (isCancelled()) return ret;
        }

        InitPDFInfoEvent.FormPDFInfo formPDFInfo = new InitPDFInfoEvent.FormPDFInfo();
        formPDFInfo.pdfName = pdfName;
        formPDFInfo.pathCache = pathCache;
        // When annotations were not requested, coDocModifyResult stays null.
        if (modifysEvent != null && modifysEvent.result != null) {
            formPDFInfo.coDocModifyResult = modifysEvent.result;
        }
        ret.result = formPDFInfo;
        ret.isSucc = true;
        return ret;
    }
}
