/*
 * Callbacks keyed by tag for the pre-handling phase of a document upload (the onPre methods) and
 * for the upload itself, each with progress, success and failure.
 */
package com.selroria.bimview4phone.network.projdoc.upload;

public interface IDocUploadObserver {
    void onStart(String tag, String docid, long size, int version);
    void onPreOnstart(String tag, String filePath);
    void onPreProgress(String tag, int preHandleProgressPercent);
    void onPreSuccess(String tag, String fileMD5);
    void onPreFail(String tag,String reason);
    void onProgress(String tag, int i);
    void onSuccess(String tag, String fileMD5);
    void onFail(String tag,String result, String fileMD5);
}
