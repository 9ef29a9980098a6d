/*
 * Closes the scanner through CaptureActivity.closeScanner after five minutes without a scan. start
 * and onActivity arm a single delayed task on the activity's main looper, and stop and shutdown
 * cancel it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;

/**
 * Closes the scanner when nothing has been scanned for a while.
 */
final class InactivityTimer {

    /**
     * 5 x 60 x 1000 = 300,000 ms.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler;
    private final Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            CaptureActivity.closeScanner();
        }
    };

    InactivityTimer(Activity activity) {
        handler = new Handler(activity.getMainLooper());
    }

    /**
     * A scan happened: the countdown starts again.
     */
    void onActivity() {
        start();
    }

    /**
     * The screen stopped: no countdown while it is not shown.
     */
    void stop() {
        handler.removeCallbacks(closeTask);
    }

    /**
     * The screen started: the countdown begins.
     */
    void start() {
        // Removing first leaves at most one pending close, so each call pushes the deadline a full
        // five minutes out.
        handler.removeCallbacks(closeTask);
        handler.postDelayed(closeTask, INACTIVITY_DELAY_MS);
    }

    /**
     * The screen is destroyed: the timer is shut down.
     */
    void shutdown() {
        stop();
    }
}
