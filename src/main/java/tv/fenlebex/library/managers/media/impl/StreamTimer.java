/*
 * Records the wall-clock time at construction or at the latest reset, and logs the time since then
 * to the Android log.
 */
package tv.fenlebex.library.managers.media.impl;

import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Utility class to time stream playout
 */
public class StreamTimer {
    private static final String TAG = StreamTimer.class.getSimpleName();

    long startTime;

    public StreamTimer() {
        reset();
    }

    public void reset() {
        startTime = System.currentTimeMillis();
    }

    public void logElapsed() {
        long elapsed = System.currentTimeMillis() - startTime;
        // toSeconds truncates, so 1999 ms is logged as 1s.
        Log.i(TAG, "Elapsed time for stream playout: " + TimeUnit.MILLISECONDS.toSeconds(elapsed)  + "s");
    }
}
