/*
 * Owns the single android.hardware.Camera behind the capture screen. It opens the back camera when
 * the preview surface is created, configures it through CameraConfig, runs the preview, and hands
 * single frames to a Handler through PreviewFrameCallback. openDriver must run first, because it
 * registers this object as the SurfaceHolder callback: surfaceCreated then opens the camera, and
 * surfaceChanged sizes the SurfaceView to the preview's aspect ratio. The shared state is the
 * camera, cameraId and the previewing flag, plus the screen size from which the on-screen framing
 * rectangle and its preview-frame counterpart are derived. stopPreview undoes all of this and
 * releases the camera.
 */
package com.google.zxing.client.android.oldcamera;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CaptureHandler;
import com.google.zxing.client.android.R;

import java.io.IOException;

/**
 * This object wraps the Camera service object and expects to be the only one talking to it. The
 * implementation encapsulates the steps needed to take preview-sized images, which are used for
 * both preview and decoding.
 */
@SuppressWarnings("deprecation")
public final class CameraManager implements SurfaceHolder.Callback, CaptureActivity.CameraController {

    private final CaptureActivity activity;
    private final CameraConfig cameraConfig;
    /**
     * One callback instance is reused for every one-shot frame request, and it holds the pending
     * Handler and message.
     */
    private final PreviewFrameCallback previewCallback;

    /**
     * Null whenever the camera is closed; isOpen and most methods test this before touching the
     * hardware.
     */
    private Camera camera;
    /**
     * Stays -1 until openCamera picks a camera, and setPreviewSize skips its layout step while it
     * is -1. computeDisplayOrientation reads this value.
     */
    private int cameraId = -1;
    private CaptureHandler restartHandler;
    private FocusController focusController;
    /**
     * Told when the camera opens (at the end of initCamera) and when it closes (in stopPreview).
     */
    private AmbientLightManager cameraListener;

    /**
     * Reused objects: getFramingRect overwrites framingRect on each call, and previewFramingRect
     * caches the preview-space copy until it is emptied or nulled.
     */
    private Rect framingRect = new Rect();
    private Rect previewFramingRect = new Rect();

    /**
     * True between camera.startPreview and camera.stopPreview; frame requests are dropped while it
     * is false.
     */
    private boolean previewing;
    private SurfaceView surfaceView;

    /**
     * Bounds that clamp applies to five eighths of the screen size when sizing the framing
     * rectangle.
     */
    private static int MAX_FRAME_WIDTH = 1200;
    private static int MAX_FRAME_HEIGHT = 675;
    private static int MIN_FRAME_WIDTH = 240;
    private static int MIN_FRAME_HEIGHT = 240;

    /**
     * Last value applied by setPreviewSize; PreviewFrameCallback reads it for each frame it
     * forwards.
     */
    private int displayOrientation = 0;

    /**
     * Window size in pixels, set only by setPreviewSize; while it is null, getFramingRect returns
     * null.
     */
    private Point screenResolution;

    /**
     * Size last given to the SurfaceView, so an unchanged screen does not trigger another layout
     * pass.
     */
    private int layoutWidth;
    private int layoutHeight;

    @Keep
    public CameraManager(CaptureActivity activity, SurfaceView surfaceView, AmbientLightManager cameraListener) {
        this.activity = activity;
        this.cameraListener = cameraListener;
        cameraConfig = new CameraConfig(activity);
        previewCallback = new PreviewFrameCallback(cameraConfig, activity, this);
    }

    @Override
    public void setRestartHandler(CaptureHandler restartHandler) {
        this.restartHandler = restartHandler;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is opened only once a surface exists, because initCamera needs the holder for
        // setPreviewDisplay.
        openAndStartPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void openDriver(SurfaceView surfaceView) {
        // stopPreview dereferences this view to remove the callback and setPreviewSize resizes it,
        // so this method must run before either of them.
        this.surfaceView = surfaceView;
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Recomputes the screen size and display orientation and resizes the SurfaceView. Nothing is
     * done while no camera is open, as the camera's orientation is set here. The width and height
     * arguments are only used to skip the work when they equal the last screen size.
     */
    @Override
    public void setPreviewSize(int width, int height) {
        if (camera == null) {
            return;
        }
        if (screenResolution != null && width == screenResolution.x && height == screenResolution.y) {
            return;
        }
        int statusBarHeight = 0;
        // In multi-window mode, the gap between the content view's top and the visible frame's top
        // is taken as the status bar height and added to the metrics height.
        if (CaptureActivity.isInMultiWindowMode(activity)) {
            Rect frame = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(frame);
            int contentTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
            statusBarHeight = Math.abs(contentTop - frame.top);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        // The size used from here on comes from the display metrics, not from the width and height
        // arguments.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels + statusBarHeight);
        displayOrientation = computeDisplayOrientation();
        camera.setDisplayOrientation(displayOrientation);

        // 方法：
        // 取預覽尺寸與螢幕尺寸之比例，小的則為依據
        // 再依據此尺寸，計算等比放大至符合SurfaceView之容器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cameraId != -1) {
            // The cast assumes the SurfaceView's parent is a FrameLayout; any other parent throws
            // ClassCastException here.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            Point previewSize = cameraConfig.getCameraResolution();
            // 寬高相同時，修改無效
            if (layoutWidth != screenResolution.x || layoutHeight != screenResolution.y) {
                float ratioPreview = previewSize.x / (float) previewSize.y;
                float ratioSurface = screenResolution.x / (float) screenResolution.y;
                // The sensor is rotated here, so the preview's long side lies along the screen's
                // height. Example: preview 1920x1080 (ratio 1.78) on a 1080x2160 screen (2160/1080
                // = 2.0). The else branch runs and gives width 2160 / 1.78 = 1215 and height 2160,
                // so the view overflows horizontally instead of leaving bars.
                if (displayOrientation == 90 || displayOrientation == 270) {
                    // Comparing against height/width is the rotated form of ratioPreview >
                    // ratioSurface. Example: preview 2000x1000 (2.0) on a 1080x1920 screen (1.78)
                    // gives height 1080 * 2.0 = 2160 and width 1080, so the view overflows
                    // vertically.
                    if (previewSize.x / (float) previewSize.y > screenResolution.y / (float) screenResolution.x) {
                        params.height = (int) (screenResolution.x * ratioPreview);
                        layoutHeight = params.height;
                        params.width = screenResolution.x;
                        layoutWidth = params.width;
                    } else {
                        params.width = (int) (screenResolution.y / ratioPreview);
                        layoutWidth = params.width;
                        params.height = screenResolution.y;
                        layoutHeight = params.height;
                    }
                } else {
                    // Example: preview ratio 1.78 on a 2160x1080 screen (ratio 2.0). The else
                    // branch runs and gives width 2160 and height 2160 / 1.78 = 1215.
                    if (ratioPreview > ratioSurface) {
                        // Example: preview ratio 1.78 on a 1920x1200 screen (1.6) gives width 1200
                        // * 1.78 = 2133 and height 1200.
                        params.width = (int) (screenResolution.y * ratioPreview);
                        layoutWidth = params.width;
                        params.height = screenResolution.y;
                        layoutHeight = params.height;
                    } else {
                        params.height = (int) (screenResolution.x / ratioPreview);
                        layoutHeight = params.height;
                        params.width = screenResolution.x;
                        layoutWidth = params.width;
                    }
                }
                // requestLayout makes the new size take effect, and layoutWidth and layoutHeight
                // stop the same size from being applied again.
                surfaceView.setLayoutParams(params);
                surfaceView.requestLayout();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        setPreviewSize(width, height);
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Opens the camera driver, initializes the hardware parameters and starts the preview.
     *
     * @param holder The surface object which the camera will draw preview frames into.
     */
    private void openAndStartPreview(SurfaceHolder holder) {
        // Skips opening if the camera is already open. After a failed open nothing is started.
        if (holder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (isOpen()) {
            return;
        }
        try {
            initCamera(holder);
        } catch (IOException | RuntimeException ioe) {
            return;
        }
        startCameraPreview();

        if (restartHandler != null) {
            // Sent only after startCameraPreview, so any frame requests that arrive in response
            // find previewing already true.
            restartHandler.sendEmptyMessageDelayed(R.id.restart_preview, 0L);
        }
    }

    /**
     * Returns the first back-facing camera, or index 0 when none faces back, and records the
     * chosen index in cameraId. Returns null on a device with no camera. Camera.open can throw
     * RuntimeException, which openAndStartPreview catches.
     */
    private Camera openCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 0) {
            return null;
        }
        int index = 0;
        while (index < numberOfCameras) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
            index++;
        }

        Camera camera;
        if (index < numberOfCameras) {
            camera = Camera.open(index);
            cameraId = index;
        } else {
            camera = Camera.open(0);
            cameraId = 0;
        }
        return camera;
    }

    /**
     * Opens the camera if needed and then applies parameters. openCamera must set cameraId before
     * computeDisplayOrientation reads it in this method.
     */
    public synchronized void initCamera(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            theCamera = openCamera();
            if (theCamera == null) {
                throw new IOException();
            }
            theCamera.setDisplayOrientation(computeDisplayOrientation());
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);
        cameraConfig.initFromCameraParameters(theCamera);
        Camera.Parameters parameters = theCamera.getParameters();
        // Snapshot of the driver's parameters taken before any change, so that a rejected
        // configuration can be rolled back.
        String parametersFlattened = parameters == null ? null : parameters.flatten();
        try {
            cameraConfig.setDesiredCameraParameters(theCamera, false);
        } catch (RuntimeException re) {
            if (parametersFlattened != null) {
                parameters = theCamera.getParameters();
                // Restores the snapshot, then retries with setDesiredCameraParameters' second
                // argument set to true. A second failure is swallowed, and the camera stays open
                // with whatever parameters it has.
                parameters.unflatten(parametersFlattened);
                try {
                    theCamera.setParameters(parameters);
                    cameraConfig.setDesiredCameraParameters(theCamera, true);
                } catch (RuntimeException ignored) {
                }
            }
        }
        // The listener is notified even when both parameter attempts failed.
        cameraListener.onCameraOpened(this);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    @Override
    public void startPreview() {

    }

    /**
     * Releases the camera and stops listening to the surface.
     */
    @Override
    public synchronized void stopPreview() {
        // pausePreview must run before release, because it stops the focus controller and calls
        // stopPreview on the camera that is about to be released.
        pausePreview();
        cameraListener.onCameraClosed();
        if (camera != null) {
            camera.release();
            camera = null;
            // Clear these each time the camera is closed.
            framingRect.setEmpty();
            previewFramingRect.setEmpty();
        }
        // Without the callback, a later surfaceCreated no longer reopens the camera until
        // openDriver registers it again.
        surfaceView.getHolder().removeCallback(this);
    }

    public synchronized void startCameraPreview() {
        // The previewing guard keeps repeated calls from starting the preview twice or creating a
        // second FocusController.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
            focusController = new FocusController(activity, camera);
        }
    }

    @Override
    public synchronized void pausePreview() {
        // Focus control is stopped and dropped first; startCameraPreview creates a new one each
        // time the preview starts.
        if (focusController != null) {
            focusController.stop();
            focusController = null;
        }
        if (camera != null && previewing) {
            camera.stopPreview();
            // With the handler cleared, a frame already on its way reaches onPreviewFrame but is
            // not forwarded.
            previewCallback.requestPreviewFrame(null, 0);
            previewing = false;
        }
    }

    /**
     * Turns the torch on or off.
     */
    @Override
    public synchronized void setTorch(boolean newSetting) {
        // The torch changes only when the requested state differs from the current one and a
        // camera is open.
        if (newSetting != cameraConfig.getTorchState(camera)) {
            if (camera != null) {
                cameraConfig.setTorch(camera, newSetting);
            }
        }
    }

    @Override
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        // Requests made while the camera is closed or paused are dropped without notice.
        if (camera != null && previewing) {
            previewCallback.requestPreviewFrame(handler, message);
            // A one-shot callback fires for a single frame, so each frame needs a new request. The
            // handler is stored first so it is in place when that frame arrives.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Combines the display rotation in degrees with the sensor mounting angle of cameraId. A back
     * camera at 90 with rotation 0 gives (90 - 0 + 360) % 360 = 90. A front camera at 270 with
     * rotation 0 gives 270, then (360 - 270) % 360 = 90.
     */
    public int computeDisplayOrientation() {
        int result = 0;

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                result = 0;
                break;
            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 180;
                break;
            case Surface.ROTATION_270:
                result = 270;
                break;
            default:
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + result) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (cameraInfo.orientation - result + 360) % 360;
        }

        return result;
    }

    /**
     * Calculates the framing rect which the UI should draw to show the user where to place the
     * barcode.
     *
     * @return The rectangle to draw on screen in window coordinates.
     */
    @Override
    public synchronized Rect getFramingRect() {
        if (camera == null || screenResolution == null) {
            // Called early, before init even finished
            return null;
        }


        // Each side is five eighths of the screen, bounded by the MIN and MAX constants. On a
        // 1080x1920 screen, width is 675 and height is 1920 * 5 / 8 = 1200, capped to 675, giving
        // a 675x675 square at left 202, top 622.
        int width = clamp(screenResolution.x, MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);
        int height = clamp(screenResolution.y, MIN_FRAME_HEIGHT, MAX_FRAME_HEIGHT);

        int mode = this.activity.getOrientationMode();

        // Here width becomes 8/5 of height, capped at the screen width. On a 1920x1080 screen,
        // height is 675 and width is 1080, giving left (1920 - 1080) / 2 = 420 and top 202.
        if (mode == 0 || mode == 2 || CaptureActivity.isInMultiWindowMode(activity)) {
            width = height * 8 / 5;
            if (width > screenResolution.x) {
                width = screenResolution.x;
            }
        }

        int leftOffset = (screenResolution.x - width) / 2;
        int topOffset = (screenResolution.y - height) / 2;
        // The same Rect object is returned on every call and is overwritten by the next call.
        framingRect.set(leftOffset, topOffset, leftOffset + width, topOffset + height);

        return framingRect;
    }

    /**
     * Example: 300 gives 187, raised to the minimum 240; 1920 with a maximum of 675 gives 1200,
     * lowered to 675.
     */
    private static int clamp(int value, int min, int max) {
        int fiveEight = value * 5 / 8;
        if (fiveEight < min) {
            return min;
        } else if (fiveEight > max) {
            return max;
        }
        return fiveEight;
    }

    /**
     * Like {@link #getFramingRect} but coordinates are in terms of the preview frame,
     * not UI / screen.
     */
    @Override
    public synchronized Rect getFramingRectInPreview() {
        // Returns the cached rectangle while it is non-null and not empty;
        // refreshPreviewFramingRect nulls it to force a recompute.
        if (previewFramingRect != null && !previewFramingRect.isEmpty()) {
            return previewFramingRect;
        }
        // A fresh Rect replaces a nulled or empty field. If a null return follows, the field stays
        // an empty Rect, so the next call tries again.
        previewFramingRect = new Rect();

        Rect frameRect = getFramingRect();
        if (frameRect == null) {
            return null;
        }
        Point cameraResolution = cameraConfig.getCameraResolution();
        if (cameraResolution == null) {
            // Called early, before init even finished
            return null;
        }

        int cameraWidth = cameraResolution.x;
        int cameraHeight = cameraResolution.y;

        // Reads the rotation afresh rather than using displayOrientation, so the result follows
        // the current display rotation.
        int orientation = computeDisplayOrientation();

        // At 90 or 270 degrees the frame is turned on screen, so the preview's width lies along
        // the screen's height; the sides are swapped before scaling.
        if (orientation == 90 || orientation == 270) {
            cameraWidth = cameraResolution.y;
            cameraHeight = cameraResolution.x;
        }

        // Each edge is scaled by preview size over screen size. Example: a 1080x2160 screen gives
        // the frame (202, 742, 877, 1417). With preview 1920x1080 at 90 degrees, cameraWidth is
        // 1080 and cameraHeight is 1920, so the result is (202, 659, 877, 1259).
        previewFramingRect.set(frameRect.left * cameraWidth / screenResolution.x, frameRect.top * cameraHeight / screenResolution.y,
                frameRect.right * cameraWidth / screenResolution.x, frameRect.bottom * cameraHeight / screenResolution.y);
        return previewFramingRect;
    }

    public synchronized void refreshPreviewFramingRect() {
        // Nulling forces a recompute; this runs for each delivered frame. The field ends up null
        // when the camera or its resolution is not ready.
        previewFramingRect = null;
        previewFramingRect = getFramingRectInPreview();
    }

    @Override
    public void closeDriver() {

    }
}
