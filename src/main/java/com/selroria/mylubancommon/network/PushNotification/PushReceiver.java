/*
 * Broadcast receiver with two jobs. When connectivity returns, it restarts the push service. On
 * each five-minute tick alarm set by PushService, it also restarts the service and uploads the
 * last push receive time if that time has not been uploaded yet. Other actions fall through the
 * switch and are ignored.
 */
package com.selroria.mylubancommon.network.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selroria.mylubancommon.database.UserAccount;

public class PushReceiver extends BroadcastReceiver {

    protected static final String ACTION_NETWORK_STATUS_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Action of the repeating alarm built in PushService.setTickAlarm; both sides use this same
     * constant.
     */
    protected static final String ACTION_TICK_ALARM = "com.selroria.bimview4phone.network.PushNotification.TICK_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action){
            case ACTION_NETWORK_STATUS_CHANGE:
                onNetworkStatusChange(context, intent);
                break;
            case ACTION_TICK_ALARM:
                onTickAlarm(context, intent);
                break;
        }
    }

    protected void onNetworkStatusChange(Context context, Intent intent){
        CommonPNUtil.log("push", "onNetworkStatusChange");
        // start with checkIsRecv true leaves the service stopped if the user switched pushes off.
        if(CommonPNUtil.hasNetwork(context)) {
            PushService.start(context, true);
        }
    }

    protected void onTickAlarm(Context context, Intent intent){
        CommonPNUtil.log("push", "onTickAlarm");
        if(CommonPNUtil.hasNetwork(context)) {
            PushService.start(context, true);

            UserAccount account = PushConfigFile.getLastUserInfo(context);
            if (account != null && account.getUserName() != null)
            {
                String userName = account.getUserName().toLowerCase();
                String lastTime = PushConfigFile.getLastPushReceviceTime(context, userName);
                // Uploads only a non-empty receive time that differs from the last uploaded one.
                // For example, receive time T with uploaded time "" sends T; after success the two
                // match, so later ticks skip it.
                if(!(lastTime.equals(PushConfigFile.getUpDateTime(context, userName))) && !"".equals(lastTime)){
                    CommonPNUtil.sendLastTimeToServer(context, lastTime, true);
                }
            }

        }
    }


}
