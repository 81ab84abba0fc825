/*
 * Base class for upload jobs that compress pictures first. Each job owns a CompressPicMgr rooted
 * at the given directory, and cancelling the job also cancels that manager, waking a thread
 * blocked in it.
 */
package com.selroria.lbcommon.business.piccompress;

import com.selroria.lbcommon.network.upload.UploadFileJob;

public abstract class UpLoadCompressPicJob<Result> extends UploadFileJob<Result>{

    protected CompressPicMgr mgr ;
    public UpLoadCompressPicJob(Object arg, String userDocRootPath){
        super(arg);
        mgr = new CompressPicMgr(userDocRootPath);
    }



    @Override
    protected void onJobCancled() {
        super.onJobCancled();
        mgr.cancle();
    }
}
