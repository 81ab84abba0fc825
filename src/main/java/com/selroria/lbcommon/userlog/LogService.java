/*
 * Queues user operation log entries and uploads them in batches from one background thread. The
 * eagerly created singleton starts a LogerSubmitter whose run loop drains the shared
 * ConcurrentLinkedQueue and posts the batch through IAddOperLog. It then waits on a
 * WaitNotifyLock, given COMMIT_PERIOD, and addLog and notifyExit signal that lock. After destory,
 * addLog and clearAllLog do nothing until init runs again.
 */
package com.selroria.lbcommon.userlog;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.sync.WaitNotifyLock;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class LogService {

    /**
     * Created at class load, so the upload thread starts the first time LogService is touched.
     */
    private static LogService _instance = new LogService();

    public static LogService getInstance() {
        return _instance;
    }

    private LogerSubmitter submitter;

    protected LogService() {
        init();
    }

    public void init() {
        submitter = new LogerSubmitter();
        submitter.start();
    }

    public void addLog(SendLogInfoEvent.BVUserOperLog log) {
        if (submitter != null) {
            submitter.addLog(log);
        }
    }

    public void clearAllLog() {
        if (submitter != null) {
            submitter.clearLog();
        }
    }


    /**
     * Signals the thread to flush what is queued and end, then drops the reference so later addLog
     * calls are ignored.
     */
    public void destory() {
        if (submitter != null) {
            submitter.notifyExit();
            submitter = null;
        }
    }

    private class LogerSubmitter extends Thread {

        private static final int MAX_LOG_SIZE = 5;
        private static final long COMMIT_PERIOD = 10000;

        protected boolean exitFlag = false;
        protected WaitNotifyLock event = new WaitNotifyLock();
        protected Queue<SendLogInfoEvent.BVUserOperLog> queue = new ConcurrentLinkedQueue<SendLogInfoEvent.BVUserOperLog>();

        public void addLog(SendLogInfoEvent.BVUserOperLog log) {
            this.queue.add(log);
            // With MAX_LOG_SIZE 5, the fifth queued entry wakes the thread early, and every add
            // while the size stays at 5 or more signals again.
            if (queue.size() >= MAX_LOG_SIZE) {
                event.signalAll();
            }
        }

        public void clearLog() {
            queue.clear();
        }

        public void notifyExit() {
            this.exitFlag = true;
            event.signalAll();
        }

        @Override
        public void run() {
            while (!exitFlag) {
                List<SendLogInfoEvent.BVUserOperLog> list = new ArrayList<SendLogInfoEvent.BVUserOperLog>();
                // Drains into a local batch so entries added during the upload wait for the next
                // round.
                while (!queue.isEmpty()) {
                    list.add(queue.poll());
                }
                sendLogNow(list);
                if (exitFlag)
                    break;
                else
                    event.await(COMMIT_PERIOD);
            }
            // Entries queued between the last batch and the exit are sent once more here.
            List<SendLogInfoEvent.BVUserOperLog> rest = new ArrayList<SendLogInfoEvent.BVUserOperLog>();
            while (!queue.isEmpty()) {
                rest.add(queue.poll());
            }
            sendLogNow(rest);
        }

        protected void sendLogNow(List<SendLogInfoEvent.BVUserOperLog> list) {
            // An empty batch sends no request, so idle rounds cost nothing.
            if (list == null || list.isEmpty())
                return;
            LbRestMethodProxy.callMethodV2(IAddOperLog.class, RestInvoker.getMethod(IAddOperLog.class, "addOperLog", List.class) , list);
        }
    }


    public interface IAddOperLog {
        @ServerName("pdscommon")
        @POST("rs/log/addOperLog")
        Call<ResponseBody> addOperLog(@Body List<SendLogInfoEvent.BVUserOperLog> bvUserOperLog);
    }
}
