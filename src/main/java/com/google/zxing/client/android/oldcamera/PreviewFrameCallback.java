/*
 * Receives one preview frame per request and forwards it as a message to the requesting Handler,
 * wrapped with the preview resolution and the manager's display orientation. CameraManager stores
 * the Handler through requestPreviewFrame before registering this object as a one-shot callback.
 */
package com.google.zxing.client.android.oldcamera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.PreviewFrame;

final class PreviewFrameCallback implements Camera.PreviewCallback {

    private static final String TAG = PreviewFrameCallback.class.getSimpleName();

    private final CameraConfig cameraConfig;
    /**
     * Null when no frame is wanted; requestPreviewFrame sets it and onPreviewFrame clears it after
     * sending one frame.
     */
    private Handler previewHandler;
    private int previewMessage;

    CaptureActivity activity;
    CameraManager cameraManager;

    PreviewFrameCallback(CameraConfig cameraConfig, CaptureActivity activity, CameraManager cameraManager) {
        this.cameraConfig = cameraConfig;
        this.activity = activity;
        this.cameraManager = cameraManager;
    }

    void requestPreviewFrame(Handler handler, int message) {
        this.previewHandler = handler;
        this.previewMessage = message;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = cameraConfig.getCameraResolution();
        Handler configuredHandler = previewHandler;

        // Frames that arrive before the resolution is known, or with no pending request, are
        // dropped.
        if (cameraResolution != null && configuredHandler != null) {
            int orientation = cameraManager.getDisplayOrientation();
            PreviewFrame frame = new PreviewFrame(data, cameraResolution.x, cameraResolution.y, orientation, cameraResolution.x);
            // The preview-space framing rectangle is recomputed before the message goes out, so
            // the receiver finds one matching the current rotation.
            cameraManager.refreshPreviewFramingRect();
            Message message = configuredHandler.obtainMessage(this.previewMessage, frame);
            message.sendToTarget();
            previewHandler = null;
        }
    }
}
