/*
 * Runs a task repeatedly on the thread that built the timer. fire posts a runnable to a Handler,
 * and that runnable runs the task and then posts itself again. invalidate stops the loop by
 * setting a flag the runnable checks and clearing the handler's queue. scheduleTimerRepeat builds
 * a timer and starts it in one call.
 */
package com.belretia.android;

import android.os.Handler;
import android.util.Log;

public class AWTimer {
    private long interval;
    private static long availableId;
    // Taken before the constructor advances the counter
    private long id = availableId;
    private boolean invalidated;
    private android.os.Handler handler;
    private Runnable runnable;

    public static AWTimer scheduleTimerRepeat(long timeInterval, Runnable runnable) {
        AWTimer timer = new AWTimer(runnable, timeInterval);
        timer.fire();
        return timer;
    }

    public AWTimer(Runnable runnable, long timeInterval) {
        availableId++;
        this.runnable = runnable;
        this.interval = timeInterval;
        // The no-argument Handler binds to the constructing thread's Looper, so the task runs on
        // that thread.
        this.handler = new Handler();
    }

    public void fire() {
        Log.d("AWTIMER", "Fire: " + this.id);
        invalidated = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!invalidated) {
                    runnable.run();
                    // The delay is counted from when the task returns, so with interval 1000 each
                    // run starts about 1000 ms after the previous one ends.
                    handler.postDelayed(this, interval);
                    Log.d("AWTIMER", "Run: " + id);
                }
            }
        });

    }

    public void invalidate() {
        Log.d("AWTIMER", "Invalidate: " + this.id);
        // The flag stops a runnable that has already been dequeued. Removing callbacks cancels the
        // pending repost.
        invalidated = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
