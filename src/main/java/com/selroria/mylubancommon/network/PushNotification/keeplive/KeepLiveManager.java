package com.selroria.mylubancommon.network.PushNotification.keeplive;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;

import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.network.PushNotification.PushService;

/**
 * Keeps the push service alive: it runs in the foreground, and when the screen comes on or the
 * user unlocks, the service is started again in case the system stopped it.
 */
public class KeepLiveManager {
    private static final int NOTIFICATION_ID = 0x5053;
    private static final KeepLiveManager instance = new KeepLiveManager();

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushService.start(context, true);
        }
    };

    public static KeepLiveManager getInstance() {
        return instance;
    }

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(screenReceiver, filter);
    }

    public void unRegisterReceiver(Context context) {
        context.unregisterReceiver(screenReceiver);
    }

    /**
     * Posts the service's ongoing notification on the channel the push notifications use.
     */
    public void setServiceForeground(Service service) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "我的鲁班")
                .setSmallIcon(R.drawable.notifi_ic_cloud)
                .setContentTitle(service.getString(R.string.push_service_running))
                .setOngoing(true);
        service.startForeground(NOTIFICATION_ID, builder.build());
    }
}
