/*
 * Posts a group photo query to the server and returns a GetProgressGroupPhotoListResult with the
 * REST status and, on success, the photo list.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.libboss.events.ProgressEntity.GetProgressGroupPhotoListParam;
import com.selroria.libboss.events.ProgressEntity.GetProgressGroupPhotoListResult;
import com.selroria.libboss.events.ProgressEntity.ProgressPhotoInfo;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 一个分组（节点或工程）的进度照片，按拍摄时间分页
 */
public class GetProgressGroupPhotoListJob extends ParamJob {

    public GetProgressGroupPhotoListJob(GetProgressGroupPhotoListParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        GetProgressGroupPhotoListResult result = new GetProgressGroupPhotoListResult();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "getGroupPhotoList", param), param);
        result.fill(restResult);
        if (result.isSucc) {
            result.photoList = (ArrayList<ProgressPhotoInfo>) restResult.result;
        }
        return result;
    }

    public interface Rest {
        @POST("rs/bvm/progress/photo/groupPhotoList")
        Call<List<ProgressPhotoInfo>> getGroupPhotoList(@Body GetProgressGroupPhotoListParam param);
    }
}
