/*
 * Calls the given tick on the main thread every 500 ms after start(): the loop runnable runs the
 * tick and then reposts itself, so the chain ends only when stop() removes the pending post.
 */
package com.dralerio.lagureggaebarat;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread between start() and stop().
 */
class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // The flag keeps a second start() from posting a second, parallel chain; stop() clears it
        // so a later start() can begin again.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
