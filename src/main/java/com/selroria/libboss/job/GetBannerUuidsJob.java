/*
 * Fetches the ids of the banner (slideshow) images for one department. The department id passed at
 * construction is sent as the {deptId} path segment of a GET request, and on success the returned
 * list is placed in the result's uuids.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 根据部门id获取对应的轮播图id
 */
public class GetBannerUuidsJob extends ParamJob {

    public GetBannerUuidsJob(String param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return requestBannerUuids(param);
    }

    protected ProgressEntity.GetBannerUuidsResult requestBannerUuids(Object param) {
        ProgressEntity.GetBannerUuidsResult result = new ProgressEntity.GetBannerUuidsResult();
        RestInvoker.RestResult invokerResult = LbRestMethodProxy.callMethodV2(GetBannerUuids.class,
                RestInvoker.getMethodEx(GetBannerUuids.class,
                        "getBannerUuids", String.class), param);
        result.fill(invokerResult);
        if (invokerResult.isSucc) {
            // Unchecked cast of the parsed body; after a failed call uuids keeps its default, so
            // callers should check isSucc before reading it.
            result.uuids = (List<String>)invokerResult.result;
        }

        return result;
    }

    public interface GetBannerUuids {
        @GET("rs/bvm/progress/map/slideshow/deptId/{deptId}")
        Call<List<String>> getBannerUuids(@Path("deptId") String deptId) throws Exception;
    }
}
