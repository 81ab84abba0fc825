/*
 * Supplies network state to the job queue. The constructor registers a receiver on the application
 * context for connectivity-change broadcasts and forwards each one to the listener set by
 * setListener. isConnected returns true for any context, so the queue always sees the network as
 * available.
 */
package com.selroria.lubanmobile.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.path.android.jobqueue.network.NetworkEventProvider;
import com.path.android.jobqueue.network.NetworkUtil;

public class ConnectivityWatcher implements NetworkEventProvider, NetworkUtil {
    private Listener listener;

    public ConnectivityWatcher(Context appContext) {
        appContext.getApplicationContext().registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Broadcasts that arrive before setListener is called are dropped.
                        if (listener != null) {
                            listener.onNetworkChange(isConnected(context));
                        }
                    }
                }, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));    }

    @Override
    public boolean isConnected(Context context) {
        return true;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
