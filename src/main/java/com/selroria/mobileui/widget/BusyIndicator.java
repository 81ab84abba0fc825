package com.selroria.mobileui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A modal "busy" dialog with a message. It can be cancelled (back key, touch outside) only when
 * a cancel listener is given.
 */
public class BusyIndicator extends ProgressDialog {

    public BusyIndicator(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public void show(String message, DialogInterface.OnCancelListener cancelListener) {
        setMessage(message);
        setCancelable(cancelListener != null);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(cancelListener);
        show();
    }
}
