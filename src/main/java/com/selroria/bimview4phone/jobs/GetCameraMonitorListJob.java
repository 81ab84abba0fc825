/*
 * Loads the camera list for the request in a MonitorListParam and indexes it by ppid.
 * getMonitorList posts the param as the body to the LBBV server and wraps each returned CameraInfo
 * in a CameraInfoV2. It then builds two views of the same cameras: infoList keeps them in server
 * order, and cameraUuidMap maps each ppid to the camera keys under it.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.CameraMonitorEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetCameraMonitorListJob extends ParamJob {

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getMonitorList(arg);
    }

    public GetCameraMonitorListJob(CameraMonitorEntity.MonitorListParam arg) {
        super(arg);
    }

    protected CameraMonitorEntity.MonitorListResult getMonitorList(Object arg) throws Throwable {
        CameraMonitorEntity.MonitorListResult result = new CameraMonitorEntity.MonitorListResult();

        CameraMonitorEntity.MonitorListParam listParam = (CameraMonitorEntity.MonitorListParam) arg;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(GetCameraMonitorList.class,
                RestInvoker.getMethod(GetCameraMonitorList.class, "getCameraMonitorList", listParam),
                listParam);
        result.fill(restResult);
        if (result.isSucc) {
            // Both collections are created only on success, so they are empty but non-null when
            // the server returns null or an empty list.
            result.infoList = new ArrayList<>();
            result.cameraUuidMap = new HashMap<>();
            ArrayList<CameraMonitorEntity.CameraInfo> camList = (ArrayList<CameraMonitorEntity.CameraInfo>) restResult.result;
            if (camList != null && !camList.isEmpty()) {
                CameraMonitorEntity.CameraInfoV2 cameraInfoV2;
                for (CameraMonitorEntity.CameraInfo info : camList) {
                    //适配v2版本
                    cameraInfoV2 = new CameraMonitorEntity.CameraInfoV2(info);
                    result.infoList.add(cameraInfoV2);
                    //整合数据
                    if (result.cameraUuidMap.containsKey(cameraInfoV2.ppid)) {
                        result.cameraUuidMap.get(cameraInfoV2.ppid).add(cameraInfoV2.cameraKey);
                    } else {
                        //第一次put
                        ArrayList<String> cameraKeys = new ArrayList<>();
                        cameraKeys.add(cameraInfoV2.cameraKey);
                        result.cameraUuidMap.put(cameraInfoV2.ppid, cameraKeys);
                    }
                }
            }
        }
        return result;
    }


    //list camera接口
    public static interface GetCameraMonitorList {
        @ServerName("LBBV")
        @POST("rs/bvm/camera/monitor/listCamera")
        public Call<List<CameraMonitorEntity.CameraInfo>> getCameraMonitorList(
                @Body CameraMonitorEntity.MonitorListParam param)
                throws Exception;
    }

}
