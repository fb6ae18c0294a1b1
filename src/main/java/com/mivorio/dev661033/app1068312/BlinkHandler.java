package com.mivorio.dev661033.app1068312;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread between start() and stop(), e.g. to blink the
 * elapsed time of a paused track.
 */
public class BlinkHandler {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkHandler(final Runnable onTick) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    onTick.run();
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    /** Starts ticking; a second start while running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
