package com.selroria.bimview4phone.ui.qrcode;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * Tells the user how a scan went: a short vibration when a code is read, a double one when it is
 * refused.
 */
class ScanStateHelper {
    private Vibrator vibrator;

    void attach(Activity activity) {
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    void onScanSuccess() {
        if (vibrator != null) {
            vibrator.vibrate(200L);
        }
    }

    void onScanFailed() {
        if (vibrator != null) {
            vibrator.vibrate(new long[]{0L, 100L, 100L, 100L}, -1);
        }
    }

    void release() {
        vibrator = null;
    }
}
