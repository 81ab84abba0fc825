/*
 * Looks up the HLS stream address of one camera. doExecute hands its argument to getMonitorHlsUrl,
 * which casts it to GetMonitorHlsUrlParam and issues a GET whose path carries ppid and cameraKey.
 * It returns the response body text as hlsUrl. The response is typed as a raw ResponseBody rather
 * than a parsed object, so the address is read as plain text.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CameraMonitorEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class GetCameraMonitorHlsUrlJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getMonitorHlsUrl(arg);
    }

    public GetCameraMonitorHlsUrlJob(Object arg) {
        super(arg);
    }

    protected CameraMonitorEntity.GetMonitorHlsUrlResult getMonitorHlsUrl(Object arg) throws Throwable {
        CameraMonitorEntity.GetMonitorHlsUrlParam hlsUrlParam = (CameraMonitorEntity.GetMonitorHlsUrlParam) arg;
        CameraMonitorEntity.GetMonitorHlsUrlResult result = new CameraMonitorEntity.GetMonitorHlsUrlResult();

        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(GetCameraMonitorHlsUrl.class,
                RestInvoker.getMethodEx(GetCameraMonitorHlsUrl.class, "getCameraMonitorHlsUrl", Integer.class, String.class),
                hlsUrlParam.ppid, hlsUrlParam.cameraKey);

        result.fill(restResult);
        // The success check reads result after fill has been applied to it, so fill must stay
        // before this test.
        if (result.isSucc) {
            //解析地址
            if (restResult.result == null) {
                // A null body on success becomes an empty string, so hlsUrl is never null when the
                // result reports success.
                result.hlsUrl = "";
            } else {
                ResponseBody responseBody = (ResponseBody) restResult.result;
                // bytes() reads the whole body into memory, and the String constructor decodes it
                // with the platform default charset.
                result.hlsUrl = new String(responseBody.bytes());
            }
        }
        return result;
    }


    //get hlsUrl接口
    public static interface GetCameraMonitorHlsUrl {
        @GET("rs/bvm/camera/monitor/cameraHLS/{ppid}/{cameraKey}")
        public Call<ResponseBody> getCameraMonitorHlsUrl(
                @Path("ppid") Integer ppid,
                @Path("cameraKey") String cameraKey)
                throws Exception;
    }

}
