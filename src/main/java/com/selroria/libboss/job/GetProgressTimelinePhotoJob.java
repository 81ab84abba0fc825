/*
 * Loads timeline photos by posting a GetProgressTimelinePhotoParam, and offers a static helper
 * that turns a photo list into display rows with a date header before each new date. The query and
 * the helper are independent: the helper takes any photo list, such as the one the query returns,
 * plus one date whose header should not be repeated.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.events.ProgressEntity.GetProgressTimelinePhotoParam;
import com.selroria.libboss.events.ProgressEntity.GetProgressTimelinePhotoResult;
import com.selroria.libboss.events.ProgressEntity.ProgressPhotoInfo;
import com.selroria.libboss.events.ProgressEntity.ProgressTimelineItemInfo;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetProgressTimelinePhotoJob extends ParamJob {

    public GetProgressTimelinePhotoJob(ProgressEntity.GetProgressTimelinePhotoParam param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return queryProgressTimelinePhoto(param);
    }

    protected GetProgressTimelinePhotoResult queryProgressTimelinePhoto(Object param) throws Throwable {
        GetProgressTimelinePhotoParam p = (GetProgressTimelinePhotoParam) param;
        GetProgressTimelinePhotoResult result = new GetProgressTimelinePhotoResult();
        RestInvoker.RestResult restResult;
        restResult = LbRestMethodProxy.callMethodV2(GetProgressTimelinePhoto.class, RestInvoker.getMethodEx(GetProgressTimelinePhoto.class, "getProgressTimelinePhoto", p.getClass()), p);
        result.fill(restResult);
        if (restResult.isSucc) {
            result.photoList = (ArrayList<ProgressPhotoInfo>) restResult.result;
        }
        return result;
    }

    /**
     * Returns header and data rows in input order; lastTime is a date that gets no header, for
     * example the last date already shown. Photo dates [D1, D1, D2] with lastTime D1 give DATA,
     * DATA, HEAD(D2), DATA; with lastTime null, HEAD(D1) comes first. Null or empty input gives an
     * empty list.
     */
    public static ArrayList<ProgressTimelineItemInfo> buildTimelineItems(ArrayList<ProgressPhotoInfo> list, Long lastTime) {
        ArrayList<ProgressTimelineItemInfo> result = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            List<Long> uploadtimes = new ArrayList<>();
            for (ProgressPhotoInfo info : list) {
                // 每个新日期前插入一条日期标题
                if (info.photoDate != null && !info.photoDate.equals(lastTime) && !uploadtimes.contains(info.photoDate)) {
                    String fs = "yyyy年MM月dd日 EEEE";
                    // Drops the year for dates in the current year; Locale.CHINESE gives a Chinese
                    // weekday name for EEEE.
                    if(DateUtils.isCurrentYear(info.photoDate)) {
                        fs = "MM月dd日 EEEE";
                    }
                    String timeStr = new SimpleDateFormat(fs, Locale.CHINESE).format(new Date(info.photoDate));
                    result.add(new ProgressTimelineItemInfo(ProgressTimelineItemInfo.TYPE_HEAD, timeStr));
                    uploadtimes.add(info.photoDate);
                }
                result.add(new ProgressTimelineItemInfo(ProgressTimelineItemInfo.TYPE_DATA, info));
            }
        }
        return result;
    }

    public interface GetProgressTimelinePhoto {
        @POST("rs/bvm/progress/photo/timerShaftPhotoView")
        Call<List<ProgressPhotoInfo>> getProgressTimelinePhoto(@Body GetProgressTimelinePhotoParam param) throws Exception;
    }
}
