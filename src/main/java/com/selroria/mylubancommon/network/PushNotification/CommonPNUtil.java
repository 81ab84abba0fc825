/*
 * Helpers for the push-notification code: network and process checks, two HTTP calls, hex encoding
 * of form values, a cached machine code and an appending file logger. One call uploads the last
 * push receive time and the other pulls offline messages. Both read the server address from
 * PushConfigFile and share the form fields password, hex-encoded lowercase username, product id,
 * package name and machine code. A successful time upload writes that time back through
 * PushConfigFile.setUpDateTime, and callers compare against it to decide whether another upload is
 * needed. Logging always goes to logcat, and to a file only after PNLog.init has set the
 * directory.
 */
package com.selroria.mylubancommon.network.PushNotification;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.selroria.lubanmobile.util.DeviceUtil;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.util.AppPackageUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CommonPNUtil {

    public static final String MARKER_ID = "maker_id";
    public static final String DEPT_ID = "dept_id";
    public static final String DEPT_NAME = "dept_name";
    public static final String PPID = "ppid";
    public static final String NODE_TYPE = "node_id";
    public static final String NODE_NAME = "node_name";
    public static final String EN_NAME = "en_name";
    public static final String PARTENT_ID = "par_id";
    public static final String LAST_USER = "last_user";
    public static final String TASK_TIME = "task_time";
    public static final String RECEIVER_NAME = "receiver_name";
    public static final String CO_ID = "co_id";
    public static final String ENTERPRIS_ID = "enterprise_id";
    public static final String NO_TARGET_ENID = "NO_target_id";
    public static final String PROCESS_ID = "processId";
    public static final String PROCESS_NAME = "processName";
    public static final String PUSH_TYPE = "pushtype";
    public static final String PUSH_STARTUP_FLAG = "push_startup_flag";
    public static final String NOTIFI_MESG_INFO = "msg_info";
    public static final String PROBLEM_MODIFY_STATUE = "problem_modify_statue";

    /**
     * Machine code cached for the process; filled by the first getMachinecode call and read under
     * that method's class lock.
     */
    protected static String machinecode;

    /**
     * True only when an active network exists and reports connected; a null from
     * getActiveNetworkInfo gives false.
     */
    public static boolean hasNetwork(final Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Looks only at the single top task from getRunningTasks(1) and compares the package of its
     * top activity with this app's package; an empty list gives false.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares serviceName with the full class name of every running service, so a short name
     * without the package never matches; the loop does not stop at the first hit, but any match
     * makes the result true.
     */
    public static boolean isServiceRunning(final String serviceName, Context context) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfos)
        {
            if (runningServiceInfo.service.getClassName().equals(serviceName))
            {
                isRunning = true;
            }
        }
        return isRunning;
    }

    /**
     * Uploads a push receive time to "<offline address>/time"; a null time does nothing. With
     * async the request runs on OkHttp's dispatcher and the method returns at once, otherwise it
     * blocks the calling thread. On an HTTP success the time is stored as the account's uploaded
     * time, keyed by the lowercase username, so the comparisons in PushReceiver and BVPnMgr skip
     * resending it. Any exception, including one from a missing saved account, is caught and only
     * logged.
     */
    public static void sendLastTimeToServer(final Context context, final String time, boolean async)
    {

        if (time != null){
            try {
                OkHttpClient httpClient = OkHttpClientMgr.Instance().getOkHttpClient();
                // Username and time are sent hex-encoded by stringToHexString; the password is
                // sent as stored.
                FormBody body = new FormBody.Builder()
                        .add("password", PushConfigFile.getLastUserInfo(context).getPassword())
                        .add("username", stringToHexString(PushConfigFile.getLastUserInfo(context).getUserName().toLowerCase()))
                        .add("time", stringToHexString(time))
                        .add("productId", "28")
                        .add("clientVersion", AppPackageUtils.getPackageName())
                        .add("machinecode", getMachinecode(context))
                        .build();
                Request req = new Request.Builder().url(PushConfigFile.getPullOfflineMessageAddr(context) + "/time").post(body).build();
                Call call = httpClient.newCall(req);

                if (async) {
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e)
                        {
                            com.selroria.lbcommon.network.CommonPush.CommonPNUtil.log("push", "sendLastTimeToServer faild ");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException
                        {
                            try {
                                if (response.isSuccessful()) {
                                    // Same bookkeeping as the blocking branch, but it runs on an
                                    // OkHttp worker thread after this method has returned.
                                    PushConfigFile.setUpDateTime(context, PushConfigFile.getLastUserInfo(context).getUserName().toLowerCase(), time);
                                    com.selroria.lbcommon.network.CommonPush.CommonPNUtil.log("push", String.format("sendLastTimeToServer success , time:%s", time));
                                } else {
                                    com.selroria.lbcommon.network.CommonPush.CommonPNUtil.log("push", "sendLastTimeToServer faild ");
                                }
                            } finally {
                                // Closing in finally releases the connection whether or not the
                                // call succeeded.
                                response.close();
                            }
                        }
                    });
                }
                else
                {
                    // Blocks until the server answers, so this branch must run off the main
                    // thread.
                    Response response = call.execute();
                    try {
                    if (response.isSuccessful())
                    {
                        com.selroria.lbcommon.network.CommonPush.CommonPNUtil.log("push", String.format("sendLastTimeToServer success , time:%s", time));

                        PushConfigFile.setUpDateTime(context, PushConfigFile.getLastUserInfo(context).getUserName().toLowerCase(), time);
                    }
                    else
                    {
                        com.selroria.lbcommon.network.CommonPush.CommonPNUtil.log("push", "sendLastTimeToServer faild ");
                    }
                    } finally {
                        response.close();
                    }
                }

            } catch (Exception e) {
                com.selroria.lbcommon.network.CommonPush.CommonPNUtil.log("push", "sendLastTimeToServer faild ");
            }
        }
    }

    /**
     * Blocking POST to "<offline address>/offline" that returns the response body text. It returns
     * null when either credential is null, when the server answers with an error status, or when
     * any exception is thrown. Because execute blocks, callers run it on a worker thread, as
     * BVPnMgr does on its scheduled executor.
     */
    public static String getOffLineMsg(final Context context, final String userName, final String password)
    {
        String offMsg = null;
        if (userName != null && password != null) {
            try {
                OkHttpClient httpClient = OkHttpClientMgr.Instance().getOkHttpClient();
                FormBody body = new FormBody.Builder()
                        .add("username", stringToHexString(userName.toLowerCase()))
                        .add("password", password)
                        .add("productId", "28")
                        .add("clientVersion", AppPackageUtils.getPackageName())
                        .add("machinecode", getMachinecode(context))
                        .add("isNew", "true")
                        .build();

                Request req = new Request.Builder().url(PushConfigFile.getPullOfflineMessageAddr(context) + "/offline").post(body).build();
                Call call = httpClient.newCall(req);
                Response response = call.execute();
                if (response.isSuccessful())
                {
                    // string() reads the whole body and closes it, so this path needs no separate
                    // close.
                    offMsg = response.body().string();

                    if (offMsg != null)
                    {
                      com.selroria.lbcommon.network.CommonPush.CommonPNUtil.log("push", String.format("getOffLineMsg success , msg-len:%d ", offMsg.length()));
                    }
                }
                else
                {
                    // Error responses are closed here because their body is never read.
                    response.close();
                    com.selroria.lbcommon.network.CommonPush.CommonPNUtil.log("push", "getOffLineMsg faild ");
                }
            } catch (Exception e) {
                com.selroria.lbcommon.network.CommonPush.CommonPNUtil.log("push", "getOffLineMsg faild ");
            }
        }
        return offMsg;
    }

    /**
     * Turns each byte of the string's default-charset encoding into two lowercase hex digits, e.g.
     * "ab" gives bytes 0x61 0x62 and so "6162". An empty string yields no bytes and returns null;
     * a null argument throws.
     */
    public static String stringToHexString(String strPart)
    {
        byte[] strByte = strPart.getBytes();
        String strSend = null;
        if (strByte != null && strByte.length > 0)
        {
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < strByte.length; i++)
            {

                // Masking with 0xFF makes negative bytes positive, so byte -1 gives "ff" rather
                // than "ffffffff".
                String s3 = Integer.toHexString(strByte[i] & 0xFF);
                // Byte 10 gives "a" and is padded to "0a", which keeps every byte two characters
                // wide.
                if (s3.length() < 2)
                    sb.append(0); //0A要发送0a
                sb.append(s3);
            }
            strSend = sb.toString();
        }
        return strSend;
    }

    /**
     * Computes the machine code once per process and then returns the cached value; synchronized
     * so that concurrent first calls do not both compute it. A null result is not cached and is
     * retried on the next call.
     */
    public static synchronized String getMachinecode(Context context)
    {
        if (machinecode == null){
            machinecode = DeviceUtil.getMachineCode(context);
        }
        return machinecode;
    }

    /**
     * Serializable data holder with public fields only; it carries no logic here.
     */
    public static class PNMsgBean implements Serializable
    {
        public String tp;
        public String ct;
        public String en;
        public String tt;
        public String ru;
        public String ei;
        public Map<String, String> et;
    }

    /**
     * Every log call in this package goes through here into PNLog.
     */
    public static void log(String level, String message)
    {
        PNLog.log(level, message);
    }

    /**
     * Logger that writes each line to logcat and appends it to <root>/logs/pushMsg.txt.
     */
    public static class PNLog {
        /**
         * Null until init runs; while it is null writeLog2File returns early, so lines reach
         * logcat only.
         */
        protected static String logDir;
        protected static String logFileName = "pushMsg.txt";
        protected static SimpleDateFormat LOG_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        /**
         * Must run before file logging works; PushService.onCreate calls it first.
         */
        public static void init(Context context)
        {
            logDir = StorageHelper.resolveRootPath(context);
        }

        public static void log(String level, String message)
        {
            // Always logs at error priority and uses the level argument as the tag.
            Log.e(level, message);

            // Each file line holds the timestamp, the thread id, "INFO/", the level and the
            // message.
            message = LOG_SDF.format(new Date()) + "  " +  Thread.currentThread().getId() + " INFO/" + level + ": " + message;
            writeLog2File(logDir , logFileName , message);
        }


        /**
         * synchronized so that appends from different threads do not interleave in the file. It
         * creates the logs folder when absent and opens the file in append mode. A newline is
         * written before each message, so the file begins with an empty line.
         */
        public static synchronized void writeLog2File(String dir, String file, String message){
            if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(file)) {
                return;
            }

            FileWriter writer = null;
            try {
                File fileDir = new File(dir + File.separator + "logs");
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                File destFile = new File(fileDir, file);
                // 20 * 1024 * 1024 is 20971520 bytes; a file at or above that size is deleted and
                // the next write starts a new one.
                if(destFile.exists() && destFile.length() >= (20 * 1024 * 1024)) {
                    // 超过20M 删除原来的文件
                    destFile.delete();
                }
                writer = new FileWriter(destFile,true);
                writer.write("\n" + message);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs even after an IOException, so the writer is not left open.
                TimeUtil.closeQuietly(writer);
            }
        }
    }
}
