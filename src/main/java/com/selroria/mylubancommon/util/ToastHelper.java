package com.selroria.mylubancommon.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 复用同一个Toast显示消息
 */

public class ToastHelper {

    /**
     * The Toast is created once with the first caller's application context, and later calls only change its
     * text.
     */
    private static Toast toast = null;

    public static void show(Context context, String msg) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
        }
        toast.setText(msg);
        toast.show();
    }
}
