/*
 * Runs an operation on a collaboration item by posting the param as the request body. The class
 * extends the upload job base but uploads nothing itself; doExecute goes straight to
 * doCollaboration2. On failure the server's error message is kept, or a default message is used
 * when the server returned none.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CollaborationOperationEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lbcommon.network.upload.UploadFileJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class CollaborationOperationJob extends UploadFileJob {


    /**
     * Param must be a CollaborationOperationEvent.DoCollaborationParam; it is cast once to find
     * the method and once as the body.
     */
    protected CollaborationOperationEvent.DoCollaborationResult doCollaboration2(Object param) throws Throwable {
        CollaborationOperationEvent.DoCollaborationResult localResult = new CollaborationOperationEvent.DoCollaborationResult();

        //远程调用接口
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(DoCollaboration.class,
                RestInvoker.getMethod(DoCollaboration.class, "doCollaboration", (CollaborationOperationEvent.DoCollaborationParam) param),
                (CollaborationOperationEvent.DoCollaborationParam) param);
        localResult.fill(restResult);
        // The failure check reads restResult, so a message set by fill is replaced when the server
        // returned a null or empty errMsg.
        if (!restResult.isSucc){
            if ((restResult.errMsg == null) || (restResult.errMsg.isEmpty())){
                localResult.errMsg = "操作协作失败";
            }else{
                localResult.errMsg = restResult.errMsg;
            }
        }
        return localResult;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return doCollaboration2(param);
    }

    public interface DoCollaboration {

        @ServerName("bimco")
        @POST("rs/co/doCollaboration")
        Call<ResponseBody> doCollaboration(@Body CollaborationOperationEvent.DoCollaborationParam co) throws Exception;
    }

    public CollaborationOperationJob(Object param) {
        super(param);
    }
}
