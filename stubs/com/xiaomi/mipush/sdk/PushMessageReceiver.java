// Stand-in for Xiaomi push's PushMessageReceiver (push service, not served by any registry). No Xiaomi service runs
// here, and the app's receiver overrides no callback, so a broadcast handed to it is taken and ignored.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
