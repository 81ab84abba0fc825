/*
 * Fetches capture picture URLs from the camera monitoring service. doExecute passes the param to
 * capturePicUrl2. capturePicUrl2 posts it through the REST proxy and, on success, stores the
 * returned list in the result's urls.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CameraMonitorEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class CapturePicUrlJob extends ParamJob {


    /**
     * Param must be a CameraMonitorEntity.CapturePicUrlParam; it is cast twice, once to find the
     * method and once as the body.
     */
    protected CameraMonitorEntity.CapturePicUrlResult capturePicUrl2(Object param) throws Throwable {
        CameraMonitorEntity.CapturePicUrlResult localResult = new CameraMonitorEntity.CapturePicUrlResult();

        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(CapturePicUrl.class,
                RestInvoker.getMethod(CapturePicUrl.class, "capturePicUrl", (CameraMonitorEntity.CapturePicUrlParam) param),
                (CameraMonitorEntity.CapturePicUrlParam) param);
        localResult.fill(restResult);
        // fill runs first so that isSucc reflects the REST outcome; urls is left unset on failure.
        if (localResult.isSucc) {
            localResult.urls = (ArrayList<CameraMonitorEntity.CapturePicUrl>) restResult.result;
        }
        return localResult;

    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return capturePicUrl2(param);
    }

    public interface CapturePicUrl {

        @POST("rs/bvm/camera/monitor/capturePicUrl")
        @ServerName("LBBV")
        Call<List<CameraMonitorEntity.CapturePicUrl>> capturePicUrl(@Body CameraMonitorEntity.CapturePicUrlParam param) throws Exception;

    }

    /**
     * The typed constructor lets only a capture-URL param be queued for this job.
     */
    public CapturePicUrlJob(CameraMonitorEntity.CapturePicUrlParam capturePicUrlParam) {
        super(capturePicUrlParam);
    }
}
