/*
 * Callbacks through which FilePreHandleMgr reports each tag's progress, result and failure.
 */
package com.selroria.bimview4phone.network.projdoc.upload;

public interface IFilePreHandleNotify {
    void onPreHandleProgress(String tag, int progress);
    void onPreHandleSuccess(String tag, DocUploadEntity.FilePreHandleResult result);
    void onPreHandleFailed(String tag, String reason);
}
