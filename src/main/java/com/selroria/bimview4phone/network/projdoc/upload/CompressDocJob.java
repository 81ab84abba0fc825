/*
 * Handles documents that are uploaded unchanged. preHandle only hashes the file at filePath and
 * reports that one MD5 through the notify callback. The argument is kept here because null is
 * passed to the superclass.
 */
package com.selroria.bimview4phone.network.projdoc.upload;

import com.selroria.lbcommon.business.piccompress.ICompressNotify;
import com.selroria.lubanmobile.util.Md5Utils;

/**
 * 文档读取信息(不做任何处理)
 */
public class CompressDocJob extends FilePreHandleJob {
    private ICompressNotify notify;

    private DocUploadEntity.FilePreHandleInfo arg;

    public DocUploadEntity.FilePreHandleInfo getArg() {
        return arg;
    }

    public CompressDocJob(Object arg, ICompressNotify notify) {
        super(null);
        this.notify = notify;
        this.arg = (DocUploadEntity.FilePreHandleInfo) arg;
    }

    @Override
    void preHandle() {
        String md5 = Md5Utils.getFileMd5(arg.filePath);
        if (notify != null) {
            // The single digest fills both hash slots, since no separate small file exists.
            notify.compressCompleted(getTag(), md5, md5);
        }
    }
}
