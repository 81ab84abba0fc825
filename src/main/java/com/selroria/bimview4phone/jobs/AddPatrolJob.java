/*
 * Uploads a patrol log entry with photos and posts it to the inspection log endpoint. For offline
 * entries, the stored proxyId is first resolved through a QR-code lookup cached in
 * OfflineTaskCache. Each record's photos are compressed, and every big image gets a watermarked
 * copy. Big and thumbnail files are then uploaded together, and their metadata is paired back to
 * each record by rsMarkId. Each return path reports through sendOfflineTaskBroadcast, which also
 * updates or deletes the stored offline point. Success also logs the operation through PatrolLog.
 */
package com.selroria.bimview4phone.jobs;

import android.content.Intent;
import android.media.ExifInterface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.OfflineTaskCache;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.GetQRCodeInfoByUrlEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.logaspectj.PatrolLog;
import com.selroria.lbcommon.business.piccompress.CompressPictureEvent;
import com.selroria.lbcommon.business.piccompress.UpLoadCompressPicJob;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.database.PatrolOfflinePoint;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.helper.UploadStatus;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.util.DateUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class AddPatrolJob extends UpLoadCompressPicJob {
    /**
     * Built once in the static initializer and reused by every collectLog call to describe that
     * method's execution to PatrolLog.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint;

    static {
        initCollectLogJoinPoint();
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return savePatrolLog(arg);
    }

    public AddPatrolJob(Object localParam) {
        super(localParam, StorageHelper.getImageCachePath());
    }

    /**
     * The reply is mapped to AddPatrolEvent.RsLogId, which savePatrolLog casts from the generic
     * result after a successful call.
     */
    public interface Rest {
        @ServerName("LBBV")
        @POST("rs/bvm/routinginspectionlog/rslog")
        Call<AddPatrolEvent.RsLogId> saveRsLog(@Body PatrolEntity.RsLogParam p0) throws Exception;
    }

    protected AddPatrolEvent savePatrolLog(Object localParam0) throws Throwable {
        AddPatrolEvent result = new AddPatrolEvent();

        AddPatrolEvent.Arg localParam = (AddPatrolEvent.Arg) localParam0;
        // The argument is stored on the result before any other step, so the caller gets it back
        // even from the early returns.
        result.arg = localParam;

        // Offline entries carry the raw proxyId. It is resolved through a QR-code lookup and
        // cached in proxyIds, so later entries with the same raw value skip the request.
        if (localParam.isOffline) {
            //优先使用缓存的proxyId
            if (OfflineTaskCache.getInstance().proxyIds.get(localParam.proxyId) == null) {
                // When the lookup fails, the lookup's own error message is broadcast for this
                // offline task and the job returns at once.
                GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlArg getQRCodeInfoByUrlArg = new GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlArg(localParam.proxyId, 2);
                GetQRCodeInfoByUrlEvent.GetQRCodeInfoByUrlResult getQRCodeInfoByUrlResult = GetCompInfoByUrlJob.getQRCodeInfoByUrl(getQRCodeInfoByUrlArg);
                if (getQRCodeInfoByUrlResult.isSucc) {
                    OfflineTaskCache.getInstance().proxyIds.put(localParam.proxyId, getQRCodeInfoByUrlResult.qrCodeMaps.get("proxyid"));
                    // The raw value is overwritten in the argument itself, so the resolved id is
                    // the one later copied into rsLogParam.
                    localParam.proxyId = getQRCodeInfoByUrlResult.qrCodeMaps.get("proxyid");
                } else {
                    sendOfflineTaskBroadcast(false, localParam.offlineTaskId, getQRCodeInfoByUrlResult.getErrMsg(), -1);
                    return result;
                }
            } else {
                localParam.proxyId = OfflineTaskCache.getInstance().proxyIds.get(localParam.proxyId);
            }
        }

        // Per-record path lists keyed by rsMarkId. A big path and its thumbnail sit at the same
        // index in their two lists, because both are appended from one CompressPicArg.
        Map<String, List<String>> bigFilePathMap = new HashMap<>();
        Map<String, List<String>> thumbailFilePathMap = new HashMap<>();
        // Holds every file to upload. Being a Set, it queues each path only once, and watermarked
        // copies later replace their originals in it.
        Set<String> picFiles = new CopyOnWriteArraySet<>();
        HashMap<String, Integer> uploadFlags = new HashMap<>();
        // fileNameMap maps an original photo path to its display name. filePathMap maps a
        // compressed big image path, and later its watermarked copy, to the compression result's
        // path, which is then used as the key into fileNameMap.
        Map<String, String> fileNameMap = new HashMap<>();
        Map<String, String> filePathMap = new HashMap<>();
        List<PatrolEntity.RsLogDataLocal> rsLogDataList = localParam.RsLogDataList;

        //处理照片
        for (int i = 0; i < rsLogDataList.size(); i++) {
            PatrolEntity.RsLogDataLocal tempRsLogDataLocal = rsLogDataList.get(i);
            List<Attachments.AttachmentItem> tempFileList = tempRsLogDataLocal.photoInfos;
            List<String> tempBigPathList = new ArrayList<>();
            List<String> tempThumbailPathList = new ArrayList<>();

            // Records without photos still get empty lists below, so every rsMarkId has an entry
            // in both maps when attachments are built.
            if (tempFileList != null && !tempFileList.isEmpty()) {
                // 压缩图片
                List<String> bigPathList = new ArrayList<>(tempFileList.size());
                for (Attachments.AttachmentItem photoItem : tempFileList) {
                    bigPathList.add(photoItem.filePath);
                    fileNameMap.put(photoItem.filePath, photoItem.name);
                }

                // Compresses all of this record's photos in one call, and a null result aborts the
                // job before any upload.
                List<CompressPictureEvent.CompressPicArg> compPathList = mgr.startCompressPic(bigPathList);
                if (compPathList == null) {
                    //压缩失败
                    result.errMsg = "压缩图片文件失败啦！";
                    sendOfflineTaskBroadcast(false, localParam.offlineTaskId, result.errMsg, -1);
                    return result;
                }

                for (CompressPictureEvent.CompressPicArg compPath : compPathList) {
                    tempBigPathList.add(compPath.bigImagePath);
                    tempThumbailPathList.add(compPath.thumbImagePath);

                    // Both the big image path and the thumbnail path are flagged 1 for the upload
                    // step.
                    uploadFlags.put(compPath.bigImagePath, 1);
                    uploadFlags.put(compPath.thumbImagePath, 1);

                    filePathMap.put(compPath.bigImagePath, compPath.path);
                }

                picFiles.addAll(tempBigPathList);
                picFiles.addAll(tempThumbailPathList);

            }
            // A repeated rsMarkId overwrites the earlier record's lists, so both records then
            // build their attachments from the later record's photos.
            bigFilePathMap.put(tempRsLogDataLocal.rsMarkId, tempBigPathList);
            thumbailFilePathMap.put(tempRsLogDataLocal.rsMarkId, tempThumbailPathList);
        }

        Map<String, FileMetaInfo> resultMap = null;

        // Cancellation during compression is reported as a failure with no message and errCode -1.
        if (isCancelled()) {
            sendOfflineTaskBroadcast(false, localParam.offlineTaskId, null, -1);
            return result;
        }
        //加水印
        for (Map.Entry<String, List<String>> entry : bigFilePathMap.entrySet()) {
            List<String> tempUrlList = entry.getValue();

            for (int i = 0; i < tempUrlList.size(); i++) {
                String originImgPath = tempUrlList.get(i);
                List<Pair<String, Integer>> wartermarks = new ArrayList<>();

                // The upload time shown is the entry's client creation time, not the current time.
                String uploadTime = "上传时间：" + formatDateTime(localParam.clientCreateTime);
                wartermarks.add(new Pair<>(uploadTime, R.drawable.patrol_photo_watermark_time));

                // An unreadable image makes the ExifInterface constructor throw, which ends the
                // job with an exception and no broadcast.
                ExifInterface oldExif = new ExifInterface(originImgPath);
                String shootTime;

                // The shooting time comes from the EXIF DateTime tag, parsed with EXIF's
                // colon-separated date layout. When the tag is missing or empty, the creation time
                // is used instead.
                String attr = oldExif.getAttribute(ExifInterface.TAG_DATETIME);
                if (!TextUtils.isEmpty(attr)) {
                    shootTime = formatDateTime(DateUtils.parseWithPattern(attr, "yyyy:MM:dd HH:mm:ss"));
                } else {
                    shootTime = formatDateTime(localParam.clientCreateTime);
                }

                shootTime = "拍照时间：" + shootTime;
                wartermarks.add(new Pair<>(shootTime, R.drawable.patrol_photo_watermark_time));

                // With no address, the location line is still added, but its text is empty.
                String originAddress = "";

                if (!TextUtils.isEmpty(localParam.address)) {
                    originAddress = "地址：" + localParam.address;
                }

                wartermarks.add(new Pair<>(originAddress, R.drawable.patrol_photo_watermark_location));

                String imei = "IMEI：" + AppHelper.getDeviceId();
                wartermarks.add(new Pair<>(imei, R.drawable.patrol_photo_watermark_imei));

                // The watermark is written to a separate path built by buildDuplicateFileName.
                String dstImgPath = buildDuplicateFileName(originImgPath);
                AppHelper.addWatermark(AppContext.getContext(), originImgPath, dstImgPath, wartermarks);

                // The copy replaces the original both in picFiles and in tempUrlList. tempUrlList
                // is the same list object stored in bigFilePathMap, so the attachment loop sees
                // the new path.
                picFiles.remove(originImgPath);
                picFiles.add(dstImgPath);

                tempUrlList.set(i, dstImgPath);

                // Moves the filePathMap entry to the new key so the display-name lookup still
                // resolves from the watermarked path.
                filePathMap.put(dstImgPath, filePathMap.get(originImgPath));
                filePathMap.remove(originImgPath);

            }

        }

        // When no record has photos, nothing is uploaded and resultMap stays null. A null map
        // caused by cancellation falls through to the check below, which reports it without a
        // message.
        if (!picFiles.isEmpty()) {
            initUploadFiles(picFiles);
            setUploadFileFlag(uploadFlags);
            resultMap = startUpload(null);
            if (resultMap == null && !isCancelled()) {
                //上传文件失败
                result.errMsg = "上传文件失败啦！";
                sendOfflineTaskBroadcast(false, localParam.offlineTaskId, result.errMsg, -1);
                return result;
            }
        }

        // Catches a cancellation that happened during the upload or after it returned.
        if (isCancelled()) {
            sendOfflineTaskBroadcast(false, localParam.offlineTaskId, null, -1);
            return result;
        }

        PatrolEntity.RsLogParam rsLogParam = new PatrolEntity.RsLogParam();
        rsLogParam.origin = localParam.origin;
        rsLogParam.clientCreateTime = localParam.clientCreateTime;
        rsLogParam.proxyId = localParam.proxyId;
        rsLogParam.address = localParam.address;
        rsLogParam.longitude = localParam.longitude;
        rsLogParam.latitude = localParam.latitude;

        //处理上传数据
        ArrayList<PatrolEntity.RsLogData> rsLogDatas = new ArrayList<>();

        // Builds one RsLogData for each local record, in the original order.
        for (int i = 0; i < rsLogDataList.size(); i++) {
            PatrolEntity.RsLogData tempRsLogData = new PatrolEntity.RsLogData();
            PatrolEntity.RsLogDataLocal tempRsLogDataLocal = rsLogDataList.get(i);
            tempRsLogData.rsMarkId = tempRsLogDataLocal.rsMarkId;
            tempRsLogData.result = tempRsLogDataLocal.result;
            tempRsLogData.remark = tempRsLogDataLocal.remark;

            ArrayList<PatrolEntity.RsLogAttachmentParam> logAttachments = new ArrayList<>();

            List<String> bigPaths = bigFilePathMap.get(tempRsLogDataLocal.rsMarkId);
            List<String> thumbailPaths = thumbailFilePathMap.get(tempRsLogDataLocal.rsMarkId);
            // j walks both lists in step, so each big image is paired with the thumbnail from the
            // same compression call. Both are looked up by path in resultMap, and their sizes are
            // cast to int.
            for (int j = 0; j < bigPaths.size(); j++) {
                FileMetaInfo bigFileMetaInfo = resultMap.get(bigPaths.get(j));
                FileMetaInfo thumbailFileMetaInfo = resultMap.get(thumbailPaths.get(j));
                PatrolEntity.RsLogAttachmentParam rsLogAttachmentParam = new PatrolEntity.RsLogAttachmentParam();
                rsLogAttachmentParam.md5 = bigFileMetaInfo.fileMD5;
                rsLogAttachmentParam.size = (int) bigFileMetaInfo.fileSize;
                rsLogAttachmentParam.uuid = bigFileMetaInfo.fileUUID;
                rsLogAttachmentParam.thumbnailMd5 = thumbailFileMetaInfo.fileMD5;
                rsLogAttachmentParam.thumbnailSize = (int) thumbailFileMetaInfo.fileSize;
                rsLogAttachmentParam.thumbnailUuid = thumbailFileMetaInfo.fileUUID;

                // The display name resolves in two steps: watermarked path to compression path
                // through filePathMap, then to the photo's name through fileNameMap. The extension
                // is then taken from that name.
                rsLogAttachmentParam.name = fileNameMap.get(filePathMap.get(bigPaths.get(j)));

                rsLogAttachmentParam.extension = FileUtil.getFileExtension(rsLogAttachmentParam.name);


                logAttachments.add(rsLogAttachmentParam);
            }
            tempRsLogData.rsLogAttachmentList = logAttachments;
            rsLogDatas.add(tempRsLogData);
        }
        rsLogParam.rsLogDatas = rsLogDatas;

        // result.fill runs for both outcomes, before the success check.
        Class<Rest> restClass = Rest.class;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(restClass, "saveRsLog", rsLogParam), rsLogParam);

        result.fill(restResult);

        // On success the typed id is stored, isLaunchCo is handed back, and the offline point is
        // cleared. The operation is then logged with origin as the log type and -1 as ppid when
        // projInfo is null.
        if (restResult.isSucc) {
            result.result = (AddPatrolEvent.RsLogId) restResult.result;
            result.isLaunchCo = localParam.isLaunchCo;

            sendOfflineTaskBroadcast(true, localParam.offlineTaskId, null, -1);
            collectLog(localParam.projInfo == null ? -1 : localParam.projInfo.ppid,
                    ProjectLogService.OperationType.ADD_PATROL.getLabel(), localParam.origin);
        } else {
            // On failure, the message and error code taken from the call result reach the offline
            // task broadcast.
            sendOfflineTaskBroadcast(false, localParam.offlineTaskId, result.getErrMsg(), result.errCode);
        }

        return result;
    }

    /**
     * Appends "(1)" to the name part and re-adds the extension. For example, "photo" and "jpg"
     * from FileUtil give "photo(1).jpg", and an empty extension gives just "photo(1)".
     */
    private String buildDuplicateFileName(String originImgPath) {
        String nPath = FileUtil.getFileNameWithoutExtension(originImgPath);
        String ext = FileUtil.getFileExtension(originImgPath);
        return TextUtils.isEmpty(ext) ? nPath + "(1)" : nPath + "(1)" + "." + ext;
    }


    /**
     * 广播离线任务更新信息
     */
    private void sendOfflineTaskBroadcast(boolean isSucc, String offlineInspectionPoint, String errMsg, int errCode) {
        // Without a task id, only a bare refresh broadcast is sent and no stored point is touched.
        if (TextUtils.isEmpty(offlineInspectionPoint)) {
            //通知UI刷新(只传递UI刷新信息,不传递其他数据)
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("OfflineTaskActivity.UPDATE_UI_BROADCAST"));
        } else {
            //发送广播，告诉UI，上传的状态
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("OfflineTaskActivity.UPDATE_UI_BROADCAST")
                    .putExtra("OfflineTaskActivity.offlineInspectionSuccess", isSucc)
                    .putExtra("OfflineTaskActivity.offlineInspectionId", offlineInspectionPoint)
                    .putExtra("key_err_msg", errMsg)
                    .putExtra("key_err_code", errCode));

            // Success deletes the stored offline point and removes its job tag. Any failure,
            // including cancellation, marks the point with the FAILED status code.
            if (isSucc) {
                BvPhoneTool.deletePatrolPoint(new PatrolOfflinePoint(offlineInspectionPoint));
                OfflineTaskCache.getInstance().jobTags.remove(offlineInspectionPoint);
            } else {
                //更新数据库上传失败
                BvPhoneTool.updatePatrolPointValue(new PatrolOfflinePoint(offlineInspectionPoint),
                        UploadStatus.FAILED.getCode());
            }

        }
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance, which holds mutable
     * state, is shared between calls. It uses the device's default time zone and locale.
     */
    private String formatDateTime(long timeInMillis) {
        SimpleDateFormat formatBuilder = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        return formatBuilder.format(new Date(timeInMillis));
    }


    /**
     * Describes collectLog, a private method taking long, String and int and returning void, as an
     * AspectJ method-execution static part created through a Factory tied to this class.
     */
    private static void initCollectLogJoinPoint() {
        Factory factory = new Factory("AddPatrolJob.java", AddPatrolJob.class);
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.jobs.AddPatrolJob", "long:java.lang.String:int", "ppid:function:logType", "", "void"), 281);
    }


    /**
     * Wraps this object and the boxed arguments in a join point built from the shared static part,
     * then passes both the join point and the raw values to PatrolLog.
     */
    private void collectLog(long ppid, String function, int logType) {
        JoinPoint localJoinPoint = Factory.makeJP(collectLogJoinPoint,
                this, this, new Object[]{
                        Conversions.longObject(ppid), function, Conversions.intObject(logType)});
        PatrolLog.getInstance().logPatrolWithType(localJoinPoint, ppid, function, logType);
    }

}
