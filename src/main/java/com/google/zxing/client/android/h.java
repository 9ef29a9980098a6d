package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;

/**
 * Closes the scanner when nothing has been scanned for a while.
 */
final class h {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler a;
    private final Runnable b = new Runnable() {
        @Override
        public void run() {
            CaptureActivity.closeScanner();
        }
    };

    h(Activity activity) {
        a = new Handler(activity.getMainLooper());
    }

    /**
     * A scan happened: the countdown starts again.
     */
    void a() {
        c();
    }

    /**
     * The screen stopped: no countdown while it is not shown.
     */
    void b() {
        a.removeCallbacks(b);
    }

    /**
     * The screen started: the countdown begins.
     */
    void c() {
        a.removeCallbacks(b);
        a.postDelayed(b, INACTIVITY_DELAY_MS);
    }

    /**
     * The screen is destroyed: the timer is shut down.
     */
    void d() {
        b();
    }
}
