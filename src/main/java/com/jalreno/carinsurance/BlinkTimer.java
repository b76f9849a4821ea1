package com.jalreno.carinsurance;

import android.os.Handler;

/**
 * Runs a task every intervalMillis while running. The owner posts the first tick and sets
 * running; each tick posts the next one, and stop() removes the pending tick.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    final Runnable task;
    boolean running;

    BlinkTimer(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) handler.postDelayed(this, intervalMillis);
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
