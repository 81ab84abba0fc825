// Stand-in for Tencent XG push's XGPushManager: no push server is reached. Binding succeeds at once with the device
// token from the setting stub.push.token (default "xg-" + package name), tells the app's XGPushBaseReceiver through a
// FEEDBACK broadcast, then delivers the text of the setting stub.push.message (if set) as a PUSH_MESSAGE broadcast.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

public class XGPushManager {

    public static void bindAccount(Context context, String account, XGIOperateCallback callback) {
        String token = token(context);
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
        send(context, new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).putExtra("token", token).putExtra("account", account));
        String message = System.getProperty("stub.push.message");
        if (message != null) {
            send(context, new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra("content", message));
        }
    }

    public static void delAccount(Context context, String account, XGIOperateCallback callback) {
        if (callback != null) {
            callback.onSuccess(token(context), 0);
        }
    }

    private static String token(Context context) {
        return System.getProperty("stub.push.token", "xg-" + context.getPackageName());
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
