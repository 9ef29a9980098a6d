/*
 * Repeats auto-focus on an old-API camera. The constructor makes the first request, and each
 * onAutoFocus answer posts focusTask on the main looper to ask again 2 s later; stop ends the
 * cycle. focus, onAutoFocus and stop all synchronize on this, and the two that request focus check
 * stopped, so an answer arriving after stop schedules nothing.
 */
package com.google.zxing.client.android.oldcamera;

import android.hardware.Camera;
import android.os.Handler;

import com.google.zxing.client.android.CaptureActivity;

/**
 * Keeps an auto or macro focus camera focusing: asks at once, and again a while after each
 * answer, until stopped.
 */
@SuppressWarnings("deprecation")
final class FocusController implements Camera.AutoFocusCallback {

    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private final Camera camera;
    private final Handler handler;
    private final boolean useAutoFocus;
    private boolean stopped;

    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };

    FocusController(CaptureActivity activity, Camera camera) {
        this.camera = camera;
        this.handler = new Handler(activity.getMainLooper());
        String focusMode = camera.getParameters().getFocusMode();
        // autoFocus is only ever called in auto or macro mode; in any other mode the controller
        // does nothing at all.
        useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
                || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
        focus();
    }

    private synchronized void focus() {
        if (useAutoFocus && !stopped) {
            camera.autoFocus(this);
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera theCamera) {
        if (!stopped) {
            // The success flag is ignored, so a failed focus is retried on the same 2 s schedule.
            handler.postDelayed(focusTask, AUTO_FOCUS_INTERVAL_MS);
        }
    }

    synchronized void stop() {
        stopped = true;
        // The queued retry is removed before any focus in progress is cancelled.
        handler.removeCallbacks(focusTask);
        if (useAutoFocus) {
            camera.cancelAutoFocus();
        }
    }
}
