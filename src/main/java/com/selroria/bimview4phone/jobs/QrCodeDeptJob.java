/*
 * Resolves the department behind a scanned QR code. The QrCodeInfo's ppid string is parsed to an
 * int, and the project info for that number is requested. The department id and name from its
 * projectCoInfo are then written back onto the same QrCodeInfo, which becomes beqrCode in the
 * result.
 */
package com.selroria.bimview4phone.jobs;

import android.text.TextUtils;

import com.selroria.bimview4phone.events.GetQRCodeInfoByUrlEvent;
import com.selroria.bimview4phone.ui.qrcode.QrCodeInfo;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mylubancommon.events.GetProjectInfoByPpidEvent;

public class QrCodeDeptJob extends ParamJob {
    public QrCodeDeptJob(QrCodeInfo arg) {
        super(arg);
    }

    @Override
    protected Object doExecute(Object object) throws Throwable {
        return queryDeptInfo(object);
    }

    protected GetQRCodeInfoByUrlEvent.GetDeptInfoByQrcodeResult queryDeptInfo(final Object arg) throws Throwable {
        final QrCodeInfo qrCodeInfo = (QrCodeInfo) arg;
        GetQRCodeInfoByUrlEvent.GetDeptInfoByQrcodeResult qrcodeResult = new GetQRCodeInfoByUrlEvent.GetDeptInfoByQrcodeResult();
        // Integer.parseInt throws NumberFormatException for a null, empty or non-numeric ppid, so
        // such input ends the job with an exception instead of a failed result.
        GetProjectInfoByPpidEvent.GetProjectInfoByPpidResult projectInfoResult = GetProjectInfoByPpidJob.getProjectInfoByPpid(Integer.parseInt(qrCodeInfo.ppid));
        qrcodeResult.fill(projectInfoResult);
        if (qrcodeResult.isSucc) {
            // Both deptId and deptName must be non-empty; a successful response that lacks
            // projectCoInfo or either value is turned into a failure.
            if (projectInfoResult.projectCoInfo != null && !TextUtils.isEmpty(projectInfoResult.projectCoInfo.deptId)
                    && !TextUtils.isEmpty(projectInfoResult.projectCoInfo.deptName)) {
                // beqrCode is the caller's own QrCodeInfo instance, so the two assignments below
                // change the object that was passed to the constructor.
                qrcodeResult.beqrCode = qrCodeInfo;
                qrcodeResult.beqrCode.deptId = projectInfoResult.projectCoInfo.deptId;
                qrcodeResult.beqrCode.deptName = projectInfoResult.projectCoInfo.deptName;
            } else {
                qrcodeResult.isSucc = false;
            }
        }
        return qrcodeResult;
    }
}
