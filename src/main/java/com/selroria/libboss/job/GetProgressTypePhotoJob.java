/*
 * Fetches progress photo groups for one department, type and group number, all three sent as URL
 * path segments of a GET. deptId and type are copied onto the result before the call, so they are
 * present even when the request fails; groupNum is not copied.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.libboss.events.ProgressEntity.GetProgressTypePhotoParam;
import com.selroria.libboss.events.ProgressEntity.GetProgressTypePhotoResult;
import com.selroria.libboss.events.ProgressEntity.ProgressTypeItemInfo;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class GetProgressTypePhotoJob extends ParamJob {

    public GetProgressTypePhotoJob(GetProgressTypePhotoParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return queryProgressTypePhoto(param);
    }

    protected GetProgressTypePhotoResult queryProgressTypePhoto(Object param) throws Throwable {
        GetProgressTypePhotoParam p = (GetProgressTypePhotoParam) param;
        GetProgressTypePhotoResult result = new GetProgressTypePhotoResult();
        result.deptId = p.deptId;
        result.type = p.type;
        RestInvoker.RestResult restResult;
        // The types String, Integer, Integer given to getMethodEx must match the interface
        // method's signature and change with it; p.groupNum fills the last path segment.
        restResult = LbRestMethodProxy.callMethodV2(GetProgressTypePhoto.class, RestInvoker.getMethodEx(GetProgressTypePhoto.class, "getProgressTypePhoto", String.class, Integer.class, Integer.class), p.deptId, p.type, p.groupNum);
        result.fill(restResult);
        if (restResult.isSucc) {
            result.list = (ArrayList<ProgressTypeItemInfo>) restResult.result;
        }
        return result;
    }

    public interface GetProgressTypePhoto {
        @GET("rs/bvm/progress/photo/progressGroupList/deptId/{deptId}/type/{type}/groupNum/{groupNum}")
        Call<List<ProgressTypeItemInfo>> getProgressTypePhoto(@Path("deptId") String deptId, @Path("type") Integer type, @Path("groupNum") Integer groupNum) throws Exception;
    }
}
