/*
 * Deletes the photos of one progress record. The progress id given at construction becomes the
 * {progressId} path segment of a DELETE request, and requestDeleteProgressPhoto returns a result
 * filled from the call, with no payload copied out here.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Path;

/**
 * 根据进度id删除进度照片
 */
public class DeleteProgressPhotoJob extends ParamJob {

    public DeleteProgressPhotoJob(String param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return requestDeleteProgressPhoto(param);
    }

    protected ProgressEntity.DeleteProgressPhotoResult requestDeleteProgressPhoto(Object param) throws Throwable {
        ProgressEntity.DeleteProgressPhotoResult result = new ProgressEntity.DeleteProgressPhotoResult();
        // getMethodEx finds deleteProgressPhoto by its declared String parameter, so the raw job
        // parameter is passed on without a cast.
        RestInvoker.RestResult invokerResult = LbRestMethodProxy.callMethodV2(DeleteProgressPhoto.class,
                RestInvoker.getMethodEx(DeleteProgressPhoto.class,
                        "deleteProgressPhoto", String.class), param);
        result.fill(invokerResult);
        return result;
    }

    public interface DeleteProgressPhoto {
        @DELETE("rs/bvm/progress/photo/deleteProgress/{progressId}")
        Call<ResponseBody> deleteProgressPhoto(@Path("progressId") String progress) throws Exception;
    }
}
