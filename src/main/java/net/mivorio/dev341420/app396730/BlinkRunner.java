/*
 * Repeats a runnable on the main looper. The wrapped tick runs the runnable and then posts itself
 * again after INTERVAL_MS, so the cycle lives on the handler's queue until stop removes it.
 */
package net.mivorio.dev341420.app396730;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms between start() and stop().
 */
public class BlinkRunner {
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkRunner(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Runs the runnable now and then every interval; a second start restarts the cycle. */
    public void start() {
        // Removing first keeps a single tick queued, so two starts in a row do not make the cycle
        // run twice as often.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
