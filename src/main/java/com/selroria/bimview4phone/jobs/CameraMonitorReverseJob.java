/*
 * Answers a camera reverse lookup: for a project and a camera id, it loads the project's monitor
 * point list and flags the point bound to that camera. When the incoming project info has no model
 * id, the project details are first fetched by ppid and rebuilt into a ProjInfo that is returned
 * with the result; if that fetch fails, the job stops there. isSucc is set to true only when a
 * non-empty point list came back. Every other exit returns the result as constructed.
 */
package com.selroria.bimview4phone.jobs;

import android.text.TextUtils;

import com.selroria.bimview4phone.events.CameraMonitorEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;

import java.util.List;

public class CameraMonitorReverseJob extends ParamJob {

    @Override protected Object doExecute(Object o) throws Throwable {
        return queryCameraMonitorReverse(o);
    }

    public CameraMonitorReverseJob(Object data) {
        super(data);
    }

    /**
     * The input must be a CameraMonitorReverseParam. A null parameter or a null projInfo returns
     * the untouched result. result.projInfo is assigned only when a model id had to be looked up,
     * so when the incoming info already had one it is left as constructed.
     */
    protected CameraMonitorEntity.CameraMonitorReverseResult queryCameraMonitorReverse(Object object) throws Throwable {
        CameraMonitorEntity.CameraMonitorReverseResult result = new CameraMonitorEntity.CameraMonitorReverseResult();

        CameraMonitorEntity.CameraMonitorReverseParam param = (CameraMonitorEntity.CameraMonitorReverseParam) object;
        if (param != null) {
            if (param.projInfo != null) {
                if (param.projInfo.modelUuid == null) {
                    GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult projInfoResult = GetProjectInfoByPpidJob.getProjectInfoByPpid(param.projInfo.ppid);
                    if (projInfoResult.isSucc) {
                        ProjInfo projInfo = buildProjInfo(param.projInfo.ppid, projInfoResult.projectCoInfo);
                        result.projInfo = projInfo;
                    } else {
                        return result;
                    }
                }

                CameraMonitorEntity.GetProjMonitorPointListResult getProjMonitorPointListResult = GetProjMonitorPointListJob.getProjMonitorPointList(param.projInfo.ppid);
                if (getProjMonitorPointListResult.isSucc) {
                    List<CameraMonitorEntity.MonitorPointInfo> monitorPointInfoList = getProjMonitorPointListResult.monitorPointInfoList;
                    if (monitorPointInfoList != null && !monitorPointInfoList.isEmpty()) {
                        for (int i = 0; i < monitorPointInfoList.size(); i++) {
                            CameraMonitorEntity.MonitorPointInfo monitorPointInfo = monitorPointInfoList.get(i);
                            // TextUtils.equals treats two nulls as equal, so a null cameraUuid
                            // matches the first point with a null cameraKey. Because of the break,
                            // only the first matching point is flagged, even when several share
                            // the key.
                            if (TextUtils.equals(monitorPointInfo.cameraKey, param.cameraUuid)) {
                                monitorPointInfo.isZoomReverseCheck = true;
                                break;
                            }
                        }
                        result.isSucc = true;
                        result.monitorPointInfoList = monitorPointInfoList;
                        return result;
                    } else {
                        return result;
                    }
                } else {
                    return result;
                }
            } else {
                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * A null projectCoInfo yields an empty ProjInfo with not even the ppid set. deptId and
     * projType fall back to empty strings. projType is turned into text by concatenation, so 3
     * becomes "3". modelUuid is empty when there is no model info.
     */
    private ProjInfo buildProjInfo(Integer ppId, GetProjectInfoByPpidEvent.ProjectCoInfo projectCoInfo) {
        ProjInfo projInfo = new ProjInfo();

        if (projectCoInfo != null) {
            projInfo.ppid = ppId;
            projInfo.deptId = projectCoInfo.deptId == null ? "" : projectCoInfo.deptId;
            projInfo.projType = projectCoInfo.projType == null ? "" : projectCoInfo.projType + "";
            projInfo.projName = projectCoInfo.projName;
            projInfo.subType = projectCoInfo.subType;
            projInfo.productId = projectCoInfo.productId;
            projInfo.deptName = projectCoInfo.deptName;
            projInfo.modelUuid = projectCoInfo.modelInfo == null ? "" : projectCoInfo.modelInfo.fileUUID;
            return projInfo;
        } else {
            return projInfo;
        }
    }
}
