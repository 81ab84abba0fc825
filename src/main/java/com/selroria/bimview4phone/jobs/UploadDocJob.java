/*
 * Registers a document upload with a POST of its UploadDocInfo and returns the result together
 * with the upload item it belongs to.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.DocUploadEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class UploadDocJob extends ParamJob {

    public interface UploadDoc {
        @POST("rs/bvm/docinfo/uploadDoc") Call<ResponseBody> uploadDoc(@Body DocUploadEvent.UploadDocInfo uploadDocInfo) throws Exception;
    }

    @Override protected Object doExecute(Object input) throws Throwable {
        return uploadDoc2(input);
    }

    public UploadDocJob(Object input) {
        super(input);
    }

    /**
     * The input must be an UploadDocArg. Whatever the REST outcome, the item is stamped with this
     * job's tag and attached to the result, which ties the returned result to both the item and
     * this job.
     */
    protected DocUploadEvent.UploadDocResult uploadDoc2(Object o) throws Throwable {
        DocUploadEvent.UploadDocArg uArg = (DocUploadEvent.UploadDocArg)o;
        DocUploadEvent.UploadDocResult u = new DocUploadEvent.UploadDocResult();
        u.fill(LbRestMethodProxy.callMethodV2(UploadDoc.class,
                RestInvoker.getMethod(UploadDoc.class, "uploadDoc", uArg.uploadDocInfo), uArg.uploadDocInfo));
        uArg.uploadItem.jobTag = getTag();
        u.uploadItem = uArg.uploadItem;
        return u;
    }
}
