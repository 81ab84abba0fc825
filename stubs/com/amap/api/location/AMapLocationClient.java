// Stand-in for AMap location's AMapLocationClient. No device or AMap service is asked: startLocation reports one fix
// on the main thread from the setting stub.location=lat,lng (default 31.2304,121.4737); a value that is not two
// numbers gives a failed fix (error code 12). stopLocation and onDestroy drop a fix not yet reported.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        final AMapLocation location = fix();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** The fix given by the setting stub.location; also used by the stand-in map's my-location layer. */
    public static AMapLocation fix() {
        try {
            String[] at = System.getProperty("stub.location", "31.2304,121.4737").split(",");
            return new AMapLocation(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim()), 0);
        } catch (RuntimeException e) {
            return new AMapLocation(0, 0, 12);
        }
    }
}
