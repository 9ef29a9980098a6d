/*
 * Configures an old-API Camera. initFromCameraParameters picks and stores the preview size, and
 * setDesiredCameraParameters then writes it together with a focus mode, so it only works after
 * initFromCameraParameters. getTorchState and setTorch read and switch the flash mode on the same
 * camera.
 */
package com.google.zxing.client.android.oldcamera;

import android.graphics.Point;
import android.hardware.Camera;

import com.google.zxing.client.android.CaptureActivity;

import java.util.List;

/**
 * Picks the preview size and applies the preview, focus and flash settings of the old camera.
 */
@SuppressWarnings("deprecation")
final class CameraConfig {

    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    private Point cameraResolution;

    /**
     * The activity is not used, and no state comes from it.
     */
    CameraConfig(CaptureActivity activity) {
    }

    /**
     * Takes the largest supported preview size no larger than 1920x1080, else the current one.
     */
    void initFromCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Both sides must fit within the limits, and the largest area wins, with ties
                // keeping the earlier size. From 2560x1440, 1920x1080 and 1280x720 this picks
                // 1920x1080; 1080x1920 would be skipped for its height.
                if (size.width <= MAX_PREVIEW_WIDTH && size.height <= MAX_PREVIEW_HEIGHT
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
        }
        // A null list, or no size within the limits, keeps the camera's current preview size.
        if (best == null) {
            best = parameters.getPreviewSize();
        }
        cameraResolution = new Point(best.width, best.height);
    }

    Point getCameraResolution() {
        return cameraResolution;
    }

    void setDesiredCameraParameters(Camera camera, boolean safeMode) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // In safeMode the focus mode is left as it is. Otherwise continuous-picture is preferred
        // over auto, and with neither supported the focus mode is untouched.
        if (!safeMode && focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        // All changes reach the camera in this one setParameters call.
        camera.setParameters(parameters);
    }

    boolean getTorchState(Camera camera) {
        if (camera == null) {
            return false;
        }
        String flashMode = camera.getParameters().getFlashMode();
        // Both torch and on count as lit.
        return Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)
                || Camera.Parameters.FLASH_MODE_ON.equals(flashMode);
    }

    void setTorch(Camera camera, boolean on) {
        Camera.Parameters parameters = camera.getParameters();
        String flashMode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> flashModes = parameters.getSupportedFlashModes();
        // A mode the camera doesn't list is skipped without error, as is everything on a camera
        // that lists no flash modes.
        if (flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }
}
