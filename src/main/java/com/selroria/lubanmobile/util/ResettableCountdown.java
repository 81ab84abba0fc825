package com.selroria.lubanmobile.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down once a second on the main thread. start begins again from the full count, so a
 * countdown still running is reset.
 */
public class ResettableCountdown {
    public interface TickListener {
        /**
         * @param remaining seconds left, from count - 1 down to 1
         */
        void onTick(int remaining);
    }

    private final int count;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TickListener tickListener;
    private int remaining;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remaining--;
            if (tickListener != null) {
                tickListener.onTick(remaining);
            }
            if (remaining > 1) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public ResettableCountdown(int seconds) {
        count = seconds;
    }

    public void setTickListener(TickListener listener) {
        tickListener = listener;
    }

    public void start() {
        handler.removeCallbacks(tick);
        remaining = count;
        handler.postDelayed(tick, 1000);
    }
}
