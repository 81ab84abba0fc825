/*
 * Runs one picture compression as a background job. The constructor keeps its argument as a
 * CompressPicArg, and doExecute compresses that picture into a big image and a thumbnail. The
 * outcome goes to the notify listener under the job's tag, and both output files are deleted when
 * the job was cancelled or failed. doExecute always returns null, so callers learn the outcome
 * only through the listener.
 */
package com.selroria.lbcommon.business.piccompress;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.ImageCompressor;
import com.selroria.lubanmobile.util.Logger;

/**
 * 图片压缩
 */
public class CompressPicJob extends ParamJob<CompressPictureEvent.CompressPicRes> {

    private CompressPictureEvent.CompressPicArg arg;
    private ICompressNotify pNotify;

    public CompressPicJob(Object arg, ICompressNotify pNotify) {
        super(arg);
        // The same object the base job receives is cast here, so any argument that is not a
        // CompressPicArg fails with a ClassCastException at construction.
        this.arg = (CompressPictureEvent.CompressPicArg)arg;
        this.pNotify = pNotify;
    }

    public CompressPictureEvent.CompressPicArg getCompressArg() {
        return arg;
    }

    @Override
    protected CompressPictureEvent.CompressPicRes doExecute(Object arg) throws Throwable {
        boolean result = compressPictureWrapper(this.arg.path, this.arg.bigImagePath, this.arg.thumbImagePath, this.arg.quality);
        // A cancelled job sends neither callback, so the listener hears only from jobs that ran to
        // the end.
        if (!isCancelled() && pNotify != null){
            if (result){
                pNotify.compressCompleted(getTag(), null, null);
            }else {
                pNotify.compressFailed(getTag(), null);
            }
        }
        // Cleanup runs after the callback and deletes both paths even if one was never written,
        // for example the big image when quality is not 2.
        if (isCancelled() || !result){
            FileUtil.deleteFile(this.arg.bigImagePath);
            FileUtil.deleteFile(this.arg.thumbImagePath);
        }
        return null;
    }


    /**
     * quality comes from the arg. With 2, the big image is written first (1080, 1200, 0.8f), then
     * the 200x200 thumbnail; any other value writes only the thumbnail. The first failed step
     * returns false, so a failed big image also skips the thumbnail.
     */
    private boolean compressPictureWrapper(String path, String bigImagePath, String thumbnailImagePath, int quality) {

        boolean result = true;

        //用户选择了2级别的压缩，那么整个是个压缩过程了
        //否则只需要生成缩略图就可以了
        if (quality == 2) {
            result = ImageCompressor.compress(AppContext.getContext(), path, 1080, 1200, 0.8f, bigImagePath, true);

            if (!result){
                Logger.error("CompressPicture", String.format("compress big picture failed , %s", path));
                return false;
            }
        }

        // The thumbnail is made from the source path, not from the big image, so it does not
        // depend on the first step's output.
        result = ImageCompressor.compress(AppContext.getContext(), path, 200, 200, 1.0f, thumbnailImagePath, false);

        if (!result) {

            Logger.error("CompressPicture", String.format("compress small picture failed , %s", path));

            return false;
        }

        return true;
    }
}
