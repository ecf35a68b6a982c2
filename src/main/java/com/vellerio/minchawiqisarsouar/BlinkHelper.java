/*
 * Repeats a runnable on the main looper every 500 ms: start schedules the first run one tick
 * later, each run reposts itself after it returns, and stop cancels whatever is pending.
 */
package com.vellerio.minchawiqisarsouar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start() and stop().
 */
public class BlinkHelper {
    private static final long TICK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHelper(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, TICK_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing first keeps a second start call from running two chains at once, which would
        // double the rate.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
