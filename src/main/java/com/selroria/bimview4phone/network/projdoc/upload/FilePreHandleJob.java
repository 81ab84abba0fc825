/*
 * Abstract base for file preprocessing jobs: the constructor casts the job parameter to
 * FilePreHandleInfo, and running the job calls the subclass's preHandle and returns null.
 */
package com.selroria.bimview4phone.network.projdoc.upload;

import com.selroria.lubanmobile.job.ParamJob;

public abstract class FilePreHandleJob extends ParamJob {
    protected DocUploadEntity.FilePreHandleInfo filePreHandleInfo;
    public boolean isCancel;
    public FilePreHandleJob(Object param) {
        super(param);
        // A parameter of any other type throws ClassCastException here, at construction.
        filePreHandleInfo = (DocUploadEntity.FilePreHandleInfo) param;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        preHandle();
        return null;
    }
    abstract void preHandle();
    public void taskCancel(){

    }
}
