// Stand-in for Baidu location's LocationClient (shrunk name g_2). No device or Baidu service is asked: start (b)
// reports one fix on the main thread, taken from the setting stub.location.address=province,city,district
// (default 上海市,上海市,黄浦区); stop (c) drops a fix not yet reported.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class g_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private c_2 listener;

    public g_2(Context context) {
    }

    public void b(c_2 listener) {
        this.listener = listener;
    }

    public void a(i option) {
    }

    public void b() {
        String[] address = System.getProperty("stub.location.address", "上海市,上海市,黄浦区").split(",", 3);
        final BDLocation location = new BDLocation(address[0], address.length > 1 ? address[1] : "", address.length > 2 ? address[2] : "");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(location);
                }
            }
        });
    }

    public void c() {
        handler.removeCallbacksAndMessages(null);
    }
}
