/*
 * Payloads for camera monitoring: listing cameras page by page, capturing picture URLs for a set
 * of camera keys, getting an HLS URL for one camera, and resolving a camera to monitor points in a
 * project. CameraInfo is the base camera record. CameraInfoV2 copies it and adds a picture URL,
 * and MonitorListResult returns a list of it.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.commondata.ProjInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraMonitorEntity {
    public static class CameraInfo {
        public Integer ppid;
        public String cameraKey;
        public String cameraName;
        public Integer cameraType;// 相机的类别
        public String floor;// 楼层名称
        public Integer cameraChannelNum;// 通道数量
        /**
         * Starts true, so a record built without setting it reads as online.
         */
        public Boolean onlineSattu = true;// true：在线 false:离线
        public String pId;// 上级父母uuid
    }

    public static class CameraInfoV2 extends CameraInfo {
        public String picUrl;// 预览图片地址
        /**
         * Copies all eight CameraInfo fields, and picUrl stays null. A null source leaves every
         * field at its default, so onlineSattu is still true and the rest are null.
         */
        public CameraInfoV2(CameraInfo cameraInfo) {
            if (cameraInfo != null) {
                this.cameraKey = cameraInfo.cameraKey;
                this.pId = cameraInfo.pId;
                this.cameraName = cameraInfo.cameraName;
                this.cameraType = cameraInfo.cameraType;
                this.cameraChannelNum = cameraInfo.cameraChannelNum;
                this.onlineSattu = cameraInfo.onlineSattu;
                this.floor = cameraInfo.floor;
                this.ppid = cameraInfo.ppid;
            }
        }
    }

    public static class MonitorListResult extends RestInvoker.RestResult {
        public HashMap<Integer, ArrayList<String>> cameraUuidMap;
        public ArrayList<CameraInfoV2> infoList;// 相机列表信息
    }

    public static class MonitorListParam {
        public Integer ppid;
        public String deptId;// 部门id
        public Integer pageSize;// 每页大小
        /**
         * Pages count from 1 and default to the first page. pageSize has no default, so it stays
         * null unless it is set.
         */
        public Integer pageNo = 1;// 第几页[从1开始]
        public String searchKey;// 搜索关键字
    }


    public static class CapturePicUrlParam {
        public Integer ppid;
        public ArrayList<String> camerasKeys;//摄像头列表
        public Integer picQuality;//清晰度
        public Integer picSize;// 图片尺寸
    }

    public static class CapturePicUrl {
        public String cameraKey;
        public Integer ppid;
        public String picUrl;
    }

    public static class CapturePicUrlResult extends RestInvoker.RestResult {
        public ArrayList<CapturePicUrl> urls;
    }


    public static class GetMonitorHlsUrlParam {
        public Integer ppid;
        public String cameraKey;
    }

    public static class GetMonitorHlsUrlResult extends RestInvoker.RestResult {
        public String hlsUrl;
    }


    /**
     * The only class in this file that implements Serializable.
     */
    public static class MonitorPointInfo implements Serializable {
        public String cameraKey;// 摄像头标识
        public String controlName;// 摄像头名称
        public String floor;// 楼名名称
        public boolean isZoomReverseCheck;
        public int level;
        public int cameraType;
        public double xaxis;
        public double yaxis;
        public String memo;
    }

    public static class CameraMonitorReverseParam {
        public ProjInfo projInfo;
        public String cameraUuid;//相机key
    }

    public static class CameraMonitorReverseResult extends RestInvoker.RestResult {
        public ProjInfo projInfo;
        public List<MonitorPointInfo> monitorPointInfoList; // 相机列表信息
    }

    /**
     * Has the same fields as CameraMonitorReverseResult: project info plus its monitor points.
     */
    public static class GetProjMonitorPointListResult extends RestInvoker.RestResult {
        public ProjInfo projInfo;
        public List<MonitorPointInfo> monitorPointInfoList; // 相机列表信息
    }
}
