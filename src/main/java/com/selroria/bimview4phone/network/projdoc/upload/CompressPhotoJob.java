/*
 * Prepares a picture for upload. preHandle writes the resized outputs and then reports either
 * their MD5s or a failure tag to the callback. When the job was cancelled or compression failed,
 * it deletes those outputs. compressPictureWrapper is static, and the video job reuses it to build
 * its cover thumbnail.
 */
package com.selroria.bimview4phone.network.projdoc.upload;

import com.selroria.lbcommon.business.piccompress.ICompressNotify;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.lubanmobile.util.ImageCompressor;

public class CompressPhotoJob extends FilePreHandleJob {
    private DocUploadEntity.FilePreHandleArg arg;
    private ICompressNotify pNotify;

    public DocUploadEntity.FilePreHandleArg getFilePreHandleArg() {
        return arg;
    }

    /**
     * This constructor leaves arg null, so preHandle would fail on it; only the two-argument form
     * supplies the paths.
     */
    public CompressPhotoJob() {
        super(null);
    }

    public CompressPhotoJob(Object arg, ICompressNotify notify) {
        super(arg);
        this.arg = (DocUploadEntity.FilePreHandleArg) arg;
        pNotify = notify;
    }

    @Override
    void preHandle() {
        // Compression runs before the cancel check, so a cancelled job still does the work but
        // reports nothing.
        final boolean isSucc = compressPictureWrapper(arg.filePath, arg.bigFilePath, arg.thumbFilePath, arg.fileType);
        if (!isCancelled() && pNotify != null) {
            if (isSucc) {
                // PHOTO_RAW writes no big copy, so the original file's hash stands in as the big
                // hash; other types hash bigFilePath.
                String bigFileMd5 = arg.fileType == DocUploadEntity.DOC_TYPE.PHOTO_RAW ? Md5Utils.getFileMd5(arg.filePath) : Md5Utils.getFileMd5(arg.bigFilePath);
                String smallFileMd5 = Md5Utils.getFileMd5(arg.thumbFilePath);
                pNotify.compressCompleted(getTag(), bigFileMd5, smallFileMd5);
            } else {
                // The failure tag is the MD5 of the path joined to the type's ordinal; for
                // example, "/a.jpg" with ordinal 2 hashes the string "/a.jpg2".
                pNotify.compressFailed(getTag(), Md5Utils.md5(arg.filePath + arg.fileType.ordinal()));
            }
        }

        // Runs whether or not a callback was given, so partial big and thumbnail files from a
        // cancelled or failed job are removed.
        if (isCancelled() || !isSucc) {
            FileUtil.deleteFile(arg.bigFilePath);
            FileUtil.deleteFile(arg.thumbFilePath);
        }
    }

    /**
     * Returns true only if every attempted compression succeeded. The big copy to bigPath is made
     * only for PHOTO_THUMB, and if it fails the else-if is skipped, so no thumbnail is tried. For
     * any other type, or after a successful big copy, the thumbnail is written from fullPath to
     * thumbPath.
     */
    public static boolean compressPictureWrapper(String fullPath, String bigPath, String thumbPath, DocUploadEntity.DOC_TYPE type) {
        boolean isSucc = true;
        if ((type == DocUploadEntity.DOC_TYPE.PHOTO_THUMB && !ImageCompressor.compress(AppContext.getContext(), fullPath, 1080, 1200, 0.8f, bigPath, true))) {
            Logger.log("CompressPicture", String.format("compress big picture failed , %s", fullPath));
            isSucc = false;
        } else if (!ImageCompressor.compress(AppContext.getContext(), fullPath, 200, 200, 1f, thumbPath, true)) {
            Logger.log("CompressPicture", String.format("compress small picture failed , %s", fullPath));
            isSucc = false;
        }
        return isSucc;
    }
}
