/*
 * Long-running service that keeps the push connection alive. onCreate sets up file logging, a
 * partial wake lock, the websocket channel and its manager, and a repeating five-minute alarm that
 * drives PushReceiver; it links at once only when an account is saved. Linking builds a URL from
 * the saved account, initialises the channel and asks the manager to connect. Each connect attempt
 * uploads any pending receive time, pulls offline messages, hands them to the dispatcher and then
 * opens the socket. onDestroy takes down the alarm, wake lock, connection and executor.
 */
package com.selroria.mylubancommon.network.PushNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.selroria.lbcommon.network.CommonPush.IPNChannel;
import com.selroria.lbcommon.network.CommonPush.IPNDispatcher;
import com.selroria.lbcommon.network.CommonPush.PNDataDef;
import com.selroria.lbcommon.network.CommonPush.PNMgr;
import com.selroria.lbcommon.network.CommonPush.PNService;
import com.selroria.lbcommon.network.CommonPush.WebSocketChannel;
import com.selroria.mylubancommon.database.UserAccount;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.network.PushNotification.keeplive.KeepLiveManager;
import com.selroria.mylubancommon.network.PushNotification.keeplive.LiveTimeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PushService extends PNService {

    /**
     * With checkIsRecv true, a stored opt-out stops the start and returns false. With false, the
     * opt-out is overwritten with true and the service starts regardless.
     */
    public static boolean start(Context context, boolean checkIsRecv) {
        if (checkIsRecv && !PushConfigFile.isRecvPushMessage(context)) {
            return false;
        } else {
            PushConfigFile.setRecvPushMessage(context, true);
            Intent intent = new Intent(context, PushService.class);
            context.startService(intent);
            return true;
        }
    }

    /**
     * Storing false first keeps the start(context, true) calls in PushReceiver from bringing the
     * service back.
     */
    public static void stop(Context context) {
        PushConfigFile.setRecvPushMessage(context, false);
        Intent intent = new Intent(context, PushService.class);
        context.stopService(intent);
    }

    private IPNChannel channel;
    private BVPnMgr mgr;
    private PendingIntent tickPendIntent;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first so that log lines from the following steps also reach the file.
        CommonPNUtil.PNLog.init(this);
        KeepLiveManager.getInstance().registerReceiver(this);
        LiveTimeUtil.startRecordLog(this);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myluban:PushService");

        channel = new BVWebSocketChannel();
        mgr = new BVPnMgr(channel, new BVPNDispatcher(this), this);
        // Set before linking, so ticks keep firing even when no account is saved yet.
        setTickAlarm();

        UserAccount user = PushConfigFile.getLastUserInfo(this);
        if (user != null) {
            startLink();
        }

        CommonPNUtil.log("push", "PushService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CommonPNUtil.log("push", "PushService onStartCommand");

        KeepLiveManager.getInstance().setServiceForeground(this);

        // Acquired without a timeout and only if not already held, so repeated start commands do
        // not stack holds; it stays held until onDestroy releases it.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // START_STICKY asks the system to recreate the service after killing it.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        KeepLiveManager.getInstance().unRegisterReceiver(this);
        cancelTickAlarm();
        tryReleaseWakeLock();
        mgr.getChannel().disConnect();
        // timedExecutor is created lazily in connect, so it is null if no connection was ever
        // scheduled.
        if (null != mgr.timedExecutor)
            mgr.timedExecutor.shutdownNow();

        CommonPNUtil.log("push", "PushService onDestroy");
    }

    protected void tryReleaseWakeLock(){
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    protected void setTickAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent alarm = new Intent(this, PushReceiver.class);
        alarm.setAction(PushReceiver.ACTION_TICK_ALARM);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time. A later
        // setRepeating therefore replaces the alarm rather than adding one, and cancelTickAlarm
        // can match it.
        tickPendIntent = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        // Fires first right away, then every 5 * 60 * 1000 = 300000 ms, waking the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 60 * 1000, tickPendIntent);
    }

    protected void cancelTickAlarm(){
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(tickPendIntent);
    }

    /**
     * Needs both a non-empty username and a non-empty password; otherwise it only logs and
     * attempts no connection.
     */
    protected void startLink() {
        UserAccount user = PushConfigFile.getLastUserInfo(this);
        String userName = (user == null ? null : user.getUserName());
        String password = (user == null ? null : user.getPassword());

        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            PNDataDef.ChannelInitArg argument = new PNDataDef.ChannelInitArg();
            Map<String, String> paraMap = new HashMap<>();
            paraMap.put("password", password);
            paraMap.put("username", CommonPNUtil.stringToHexString(userName.toLowerCase()));
            paraMap.put("productId", String.valueOf(28));
            paraMap.put("clientVersion", AppPackageUtils.getPackageName());
            paraMap.put("machinecode", CommonPNUtil.getMachinecode(this));
            paraMap.put("isNew", "true");
            StringBuilder sb = new StringBuilder();

            String addr = PushConfigFile.getPushAddr(this);
            // HashMap gives no fixed key order, so the parameter order in the URL may vary; each
            // pair is prefixed with "&".
            for (String key : paraMap.keySet()) {
                sb.append("&");
                sb.append(key);
                sb.append("=");
                sb.append(paraMap.get(key));
            }

            // substring(1) drops the leading "&", so "&a=1&b=2" becomes "a=1&b=2" after the "?".
            argument.url = addr + "?" + sb.substring(1);
            channel.init(argument);
            mgr.checkConnect();
        } else {
            CommonPNUtil.log("push", "userName or password is empty !!");
        }
    }


    /**
     * Only routes the channel's log output into the push file log.
     */
    protected class BVWebSocketChannel extends WebSocketChannel {
        @Override
        protected void printLog(String logLevel, String message) {
            CommonPNUtil.log(logLevel, message);
        }
    }

    protected class BVPnMgr extends PNMgr{

        private Context context;

        public BVPnMgr(IPNChannel channel, IPNDispatcher dispatcher, Context context) {
            super(channel, dispatcher);
            this.context = context;
        }

        /**
         * Schedules one attempt after delayMinute minutes on a single-thread executor, which is
         * created on first use and later shut down by onDestroy. Inside the task the order
         * matters. The pending time is uploaded with a blocking call, so the uploaded time is
         * updated before offline messages are pulled. The offline result, null on failure, then
         * goes to the inherited dispatcher, and only after that does the channel open the socket.
         */
        @Override
        protected void connect(int delayMinute)
        {
            if (null == timedExecutor)
            {
                CommonPNUtil.log("push", "timedExecutor 初始化");
                timedExecutor = Executors.newScheduledThreadPool(1);
            }
            timedExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                        CommonPNUtil.log("push", "try connect message push server");
                        //拉取离线消息
                        String userName = PushConfigFile.getLastUserInfo(context).getUserName().toLowerCase();
                        String lastPushTime = PushConfigFile.getLastPushReceviceTime(context,userName);

                        if(!(lastPushTime.equals(PushConfigFile.getUpDateTime(context,userName))) && !"".equals(lastPushTime)){
                            CommonPNUtil.sendLastTimeToServer(context, lastPushTime, false);
                        }

                        String offMessage = CommonPNUtil.getOffLineMsg(context, userName, PushConfigFile.getLastUserInfo(context).getPassword());
                        dispatcher.onMessageReceived(offMessage);
                        channel.startConnect();
                }
            }, delayMinute, TimeUnit.MINUTES);
        }

        @Override
        protected void printLog(String logLevel, String message) {
            CommonPNUtil.log(logLevel, message);
        }

    }

}
