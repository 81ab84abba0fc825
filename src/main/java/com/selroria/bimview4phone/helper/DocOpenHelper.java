/*
 * Opens a project document from its DocInfo. openDocumentWithFallback first looks for a local
 * copy, through the download database when a docId exists or at a path built from the storage
 * folder otherwise, and passes any copy found to openLocalFile. With no local copy it opens the
 * document detail page, but only if the user holds the download permission. openLocalFile picks a
 * viewer by extension: photo preview for images, the DWG viewer, PDF preview or the drawing
 * service, a native text viewer, or the system opener for anything else.
 */
package com.selroria.bimview4phone.helper;

import android.content.Intent;
import android.text.TextUtils;

import com.selroria.bimview4phone.include.IBimServiceImpl;
import com.selroria.bimview4phone.ui.activity.DocDetailActivity;
import com.selroria.bimview4phone.ui.activity.NativePreviewDocActivity;
import com.selroria.bimview4phone.ui.activity.PreviewPDFActivity;
import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.libmodulebridge.module.service.IDrawingService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.PreviewPhotoActivity;
import com.selroria.mylubancommon.util.FileTypeUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 资料打开辅助类
 */

public class DocOpenHelper {

    /**
     * 打开资料
     *
     * @param activity LbBaseActivity
     * @param docInfo  GetProjDocEvent.DocInfo 资料信息
     */
    public static void openDocument(LbBaseActivity activity, GetProjDocEvent.DocInfo docInfo) {
        // Passes no fallback address to the detail page.
        openDocumentWithFallback(activity, docInfo, null);
    }

    /**
     * 打开资料，未下载时跳转到资料详情页
     *
     * @param activity LbBaseActivity
     * @param docInfo  GetProjDocEvent.DocInfo 资料信息
     * @param fallbackDownloadUrl 传给资料详情页的参数（可为null）
     */
    public static void openDocumentWithFallback(LbBaseActivity activity,
                                                 GetProjDocEvent.DocInfo docInfo,
                                                 String fallbackDownloadUrl) {
        // A null docInfo is ignored.
        if (docInfo == null) {
            return;
        }

        // 检查资料是否已下载
        if (!TextUtils.isEmpty(docInfo.docId)) {
            DownloadRecord.PROJ_DOC_STATUS docStatus = ProjDocUtils.getDocStatusFromDb(docInfo.docId);
            // Any other status skips straight to the permission check and the detail page.
            if (docStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST) {
                String filePath = ProjDocUtils.getDocFilePath(docInfo.fileuuid, docInfo.filename);
                // If the path built from uuid and filename is missing, the extension is toggled.
                // It is passed through getFileNameWithoutExtension when the path contains it, and
                // appended otherwise, so "abc" with extension pdf becomes "abc.pdf". The result is
                // opened without rechecking that it exists.
                if (!FileUtil.fileExists(filePath)) {
                    if (filePath.contains("." + docInfo.extension)) {
                        filePath = FileUtil.getFileNameWithoutExtension(filePath);
                    } else {
                        filePath += ("." + docInfo.extension);
                    }
                }
                openLocalFile(activity, docInfo, filePath);
                return;
            }
        } else {
            // 无 docId 时，检查本地是否存在
            String localPath = getLocalFilePath(docInfo);
            // A document without a filename gets a null path from getLocalFilePath.
            if (FileUtil.fileExists(localPath)) {
                openLocalFile(activity, docInfo, localPath);
                return;
            }
        }

        // 检查权限后跳转到资料详情页
        if (FeaturePermission.getInstance().checkPermission(activity, "下载资料")) {
            DocDetailActivity.start(activity, docInfo, fallbackDownloadUrl);
        }
    }

    /**
     * 打开本地文件
     *
     * @param activity  LbBaseActivity
     * @param docInfo   GetProjDocEvent.DocInfo 资料信息
     * @param filePath  本地文件路径
     */
    public static void openLocalFile(LbBaseActivity activity, GetProjDocEvent.DocInfo docInfo, String filePath) {
        final String suffix = docInfo.extension;

        //图片文件
        if (FileTypeUtils.isImage(suffix)) {
            // The photo list is passed through the PreviewPhotoCache singleton rather than the
            // intent, so it must be set before the activity starts; position 0 selects the only
            // item.
            Intent intent = new Intent(activity, PreviewPhotoActivity.class);

            ArrayList<PhotoItem> photoItems = new ArrayList<>();
            PhotoItem item = new PhotoItem();
            item.url = docInfo.fileuuid;
            item.thumbnailUrl = docInfo.thumbnailUuid;
            item.size = docInfo.filesize;
            item.title = docInfo.filename;
            item.mediaType = 1; //图片
            photoItems.add(item);
            PreviewPhotoCache.getInstance().setPreviewPhotos(photoItems);

            intent.putExtra("photo_position", 0);
            activity.startActivity(intent);

        } else if (BvPhoneTool.isDwg(suffix)) {
            DwgFile dwgFile = new DwgFile();
            dwgFile.filePath = filePath;
            dwgFile.docId = docInfo.docId;
            dwgFile.docName = docInfo.filename;
            // ppid is narrowed to int for DwgFile.
            dwgFile.ppid = (int) docInfo.ppid;
            dwgFile.uuid = docInfo.fileuuid;
            IBimServiceImpl.getInstance().openDwgFile(dwgFile, true);

        } else if (isPdf(suffix)) {
            PreviewPDFActivity.DocInfoShort docInfoShort = new PreviewPDFActivity.DocInfoShort();
            docInfoShort.name = docInfo.filename;
            docInfoShort.uuid = docInfo.fileuuid;
            docInfoShort.md5 = docInfo.fileMd5;
            docInfoShort.docId = docInfo.docId;
            docInfoShort.size = docInfo.filesize;
            docInfoShort.ppid = docInfo.ppid;
            docInfoShort.sourceType = 2;

            // A null or 1 fileType opens the plain PDF preview. A value of 2 opens the file as a
            // drawing when a drawing service is registered, and any other value opens nothing.
            if (docInfo.fileType == null || docInfo.fileType == 1) {
                PreviewPDFActivity.launchSimple(activity, PreviewPDFActivity.ENTER_TYPE_REVIEW, docInfoShort);
            } else if (docInfo.fileType == 2) {
                IDrawingService drawingService = ServiceLocator.getDrawingService();
                if (drawingService != null) {
                    drawingService.openPdfDrawing(docInfo);
                }
            }

        } else if (isTxt(suffix)) {
            NativePreviewDocActivity.start(activity, filePath, docInfo.filename);

        } else {
            ProjDocUtils.openFile(filePath, activity);
        }
    }

    /**
     * 获取资料的本地存储路径
     *
     * @param docInfo GetProjDocEvent.DocInfo 资料信息
     * @return 本地文件路径
     */
    private static String getLocalFilePath(GetProjDocEvent.DocInfo docInfo) {
        // The path is the project storage folder, a separator, the file uuid, and then the
        // filename's own extension with a dot. Only when the filename has none is
        // docInfo.extension appended, and that one has no dot. Example: uuid "u1" with "plan.pdf"
        // gives folder/u1.pdf.
        if (TextUtils.isEmpty(docInfo.filename)) {
            return null;
        }
        String fileNameSuffix = FileUtil.getFileExtension(docInfo.filename);
        return StorageHelper.getProjectFilePath() + File.separator + docInfo.fileuuid +
                (!TextUtils.isEmpty(fileNameSuffix) ? "." + fileNameSuffix :
                        (TextUtils.isEmpty(docInfo.extension) ? "" : docInfo.extension));
    }

    public static boolean isPdf(String suffix) {
        // Case-insensitive; a null suffix gives false.
        if (suffix != null && (suffix.toLowerCase().equals("pdf") || suffix.equals("PDF"))) {
            return true;
        }
        return false;
    }

    public static boolean isTxt(String suffix) {
        // A null suffix gives false; the comparison ignores case.
        if (suffix != null && suffix.toLowerCase().equals("txt")) {
            return true;
        }
        return false;
    }
}
