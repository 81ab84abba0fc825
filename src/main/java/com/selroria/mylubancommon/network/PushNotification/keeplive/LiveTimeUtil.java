/*
 * Measures how long a recurring timer keeps firing and reports those tallies later. startRecordLog
 * schedules a LiveTimerTask that adds elapsed minutes to a SharedPreferences entry keyed by the
 * millisecond start time of that call. submitLogs reads every entry of the same preferences file
 * and sends all but the newest as one JSON payload through the crash-reporting library. It then
 * deletes the entries it sent.
 */
package com.selroria.mylubancommon.network.PushNotification.keeplive;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selroria.mylubancommon.commondata.MyLubanBugLog;
import com.selroria.mylubancommon.util.DateUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LiveTimeUtil {

    /**
     * 每20分钟记录一次
     */
    private final static int LOG_PERIOD = 20;
    private final static String LIVE_LOG_KEY = "live_log_key";
    private static Timer liveTimer;

    /**
     * Each call starts a new Timer with its own start-time key and cancels the Timer of the
     * previous call, so only one counter runs at a time.
     */
    public static synchronized void startRecordLog(final Context context) {
        if (null != liveTimer) {
            liveTimer.cancel();
        }
        liveTimer = new Timer();
        // Delay 0 makes the first tick run at once and store 0; the period is 20 * 60 * 1000 =
        // 1,200,000 ms.
        liveTimer.schedule(new LiveTimerTask(System.currentTimeMillis(), context), 0, LOG_PERIOD * 60 * 1000);
    }

    static class LiveTimerTask extends TimerTask {
        private long startTime;
        private Context context;

        public LiveTimerTask(long start, Context context) {
            this.startTime = start;
            this.context = context;
        }

        @Override
        public void run() {
            SharedPreferences sp = context.getSharedPreferences(LIVE_LOG_KEY, Context.MODE_PRIVATE);
            // A missing key reads as -1, so the first tick stores 0 and each later tick adds
            // LOG_PERIOD; after ticks at 0, 20 and 40 minutes the entry holds 40, and time after
            // the last tick is not counted.
            int num = sp.getInt("" + startTime, -1);
            if (-1 != num) {
                num += LOG_PERIOD;
            } else {//说明之前还没开始记录，因此重置下时长
                num = 0;
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("" + startTime, num);
            editor.commit();
        }
    }

    public static void submitLogs(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LIVE_LOG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Map<String, Integer> map = (Map<String, Integer>) sp.getAll();
        // Needs more than two entries; with two or fewer, nothing is sent or removed.
        if (null != map && map.size() > 2) {//有可用数据就提交 当前进行的用不着所以至少大于2
            List<Map.Entry<String, Integer>> list = null;
            list = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());//按key（开始时间）升序排序

            // run writes keys as decimal millisecond strings, so sorting by their long value puts
            // the newest start time last; a non-numeric key would make parseLong throw.
            Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                @Override
                public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                    if (Long.parseLong(o1.getKey()) < Long.parseLong(o2.getKey())) {
                        return -1;
                    }
                    return 1;
                }
            });

            MyLubanBugLog.PNServiceLiveRecord record = new MyLubanBugLog.PNServiceLiveRecord();
            List<MyLubanBugLog.PNServiceLiveItem> liveRecords = new ArrayList<>();

            //当前进行的不异常，所以提交前size-1
            for (int i = 0; i < list.size() - 1; i++) {//遍历

                Map.Entry entry = list.get(i);
                MyLubanBugLog.PNServiceLiveItem liveItem = new MyLubanBugLog.PNServiceLiveItem(DateUtils.formatTimeMillis(Long.parseLong((String) entry.getKey()), true), (int) entry.getValue());
                liveRecords.add(liveItem);

                //提交过后remove,清空已提交的
                editor.remove((String) entry.getKey());
                editor.commit();
            }

            record.liveRecords = liveRecords;
            String msg = new Gson().toJson(record);
            // The record travels as the message of a reported caught exception.
            CrashReport.postCatchedException(new MyLubanBugLog.PNServiceLiveException(msg), new Thread());
        }
    }

}
