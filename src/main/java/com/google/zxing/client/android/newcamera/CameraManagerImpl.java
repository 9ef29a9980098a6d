/*
 * Drives a Camera2 back camera to show a live preview on a SurfaceView and, on request, hands
 * single luminance frames to a decoding handler. startPreview starts a background handler thread
 * and opens the camera, and openDriver registers for surface callbacks. The camera's onOpened and
 * surfaceChanged both try createCameraPreviewSession, which builds one repeating request that
 * feeds both the view surface and a one-slot ImageReader. requestPreviewFrame arms a one-shot
 * flag, and the next onImageAvailable answers it by copying the Y plane into a PreviewFrame
 * message. getFramingRect and getFramingRectInPreview give the centered scan area in view and
 * preview coordinates, and a semaphore keeps closing from overlapping an open that is still in
 * flight.
 */
package com.google.zxing.client.android.newcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CaptureHandler;
import com.google.zxing.client.android.PreviewFrame;
import com.google.zxing.client.android.R;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class CameraManagerImpl implements
        ImageReader.OnImageAvailableListener,
        SurfaceHolder.Callback,
        CaptureActivity.CameraController
{
    private CaptureActivity activity;
    private SurfaceView surfaceView;
    private CaptureHandler captureHandler;

    /**
     * Handler on backgroundThread. The ImageReader listener, camera state callbacks and repeating
     * request all run there, so it must exist before openCamera is called.
     */
    private Handler backgroundHandler;
    /**
     * One-frame request state: requestPreviewFrame sets these fields, and the next
     * onImageAvailable consumes and clears them, with both methods synchronized on this object.
     */
    private Handler resultHandler;
    private boolean resultPending = false;
    private int resultWhat;

    private HandlerThread backgroundThread;
    private ImageReader imageReader;
    /**
     * A single permit, taken before openCamera's asynchronous open and by closeDriver, so the two
     * never overlap.
     */
    private Semaphore cameraLock = new Semaphore(1);
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private CaptureRequest.Builder previewRequestBuilder;
    private boolean flashSupported;
    private int sensorOrientation;

    /**
     * Last size written into the SurfaceView's layout params by setPreviewSize, compared against
     * the display to skip repeated relayouts.
     */
    private int layoutWidth = 0;
    private int layoutHeight = 0;

    /**
     * Reused and overwritten by every getFramingRect call, so every caller receives this same
     * instance.
     */
    private Rect framingRect = new Rect();
    /**
     * Cache for getFramingRectInPreview; an empty or null value means it must be recomputed.
     */
    private Rect previewRect = new Rect();

    /**
     * Every output size the chosen camera offers for a SurfaceTexture, as recorded by openCamera.
     */
    Size[] supportedSizes;

    /**
     * Camera output size picked by chooseOptimalSize. It is also the ImageReader size, so
     * delivered frames have these dimensions.
     */
    private Point previewSize;
    /**
     * Area the scan rectangle is laid out in. surfaceChanged sets it to the surface size, and
     * setPreviewSize replaces it with the display size.
     */
    private Point viewSize;

    @Keep
    public CameraManagerImpl(CaptureActivity activity, SurfaceView previewView, AmbientLightManager ambientLightManager) {
        // Only the activity is kept; the surface view arrives later through openDriver.
        this.activity = activity;
    }

    /**
     * Torch requests have no effect; flash is used only through the auto-exposure mode set in
     * setAutoFlash.
     */
    @Override
    public void setTorch(boolean on) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void openDriver(SurfaceView surfaceView) {
        //setup the surface to display the camera
        this.surfaceView = surfaceView;
        SurfaceHolder holder = surfaceView.getHolder();
        // Registering this object as the callback makes surfaceChanged, and with it session
        // creation, run once the surface has a size.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void startBackgroundThread() {
        // Must run before openCamera, because every camera and image callback is posted to the
        // handler built here.
        backgroundThread = new HandlerThread("ZxingCameraHandlerThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages that are already due be handled, and join then waits for the
        // thread to end before the handler is dropped. An interrupt while waiting is ignored.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
        }

        backgroundThread = null;
        backgroundHandler = null;
    }

    @Override
    public void setPreviewSize(int width, int height) {
        // Without a preview size from openCamera there is nothing to fit the view to.
        if (previewSize == null)
            return;

        // Sizes the SurfaceView so it covers the display while keeping the preview's aspect ratio.
        // The width and height arguments are not read; display metrics are used instead.
        int statusBarHeight = 0;

        // In multi-window mode, the gap between the visible frame's top and the content view's top
        // is added to the height.
        if (CaptureActivity.isInMultiWindowMode(activity)) {
            Rect r = new Rect();
            Window w = activity.getWindow();
            w.getDecorView().getWindowVisibleDisplayFrame(r);
            int contentViewTop = w.findViewById(Window.ID_ANDROID_CONTENT).getTop();
            statusBarHeight = Math.abs(contentViewTop - r.top);
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (viewSize != null && dm.widthPixels == layoutWidth && (dm.heightPixels + statusBarHeight) == layoutHeight)
            return;

        int lw = dm.widthPixels;
        int lh = dm.heightPixels + statusBarHeight;
        // viewSize takes the display size before any enlargement, so framing rects are laid out
        // against the visible screen and not against the possibly larger SurfaceView.
        viewSize = new Point(lw, lh);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // to stop landscape preview image
            // from being shown in a portrait view,
            // calculate the correct orientation based on the
            // sensor orientation

            int orientation = getCameraRotation();

            FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

            if (layoutWidth != lw || layoutHeight != lh) {

                // One dimension grows so the view covers the display without distortion. Example:
                // a 1920x1080 preview (ratio 1.78) at orientation 90 on a 1080x2280 display: 1.78
                // is not above 2280/1080 = 2.11, so lw = (int)(2280 * 1080 / 1920) = 1282 and the
                // view becomes 1282x2280.
                float ratio = (float) previewSize.x / previewSize.y;
                if (orientation != 90 && orientation != 270) {
                    if (ratio > (float) lw / lh) {
                        lw = (int) (lh * ratio);
                    } else {
                        lh = (int) (lw * ((float) previewSize.y / previewSize.x));
                    }
                } else {
                    // width and height swap roles when the sensor is rotated
                    if (ratio > (float) lh / lw) {
                        lh = (int) (lw * ratio);
                    } else {
                        lw = (int) (lh * ((float) previewSize.y / previewSize.x));
                    }
                }

                l.width = lw;
                layoutWidth = lw;
                l.height = lh;
                layoutHeight = lh;

                surfaceView.setLayoutParams(l);
                surfaceView.requestLayout();
            }
        }

    }

    public int getCameraRotation() {

        // Angle between the sensor and the current display rotation; adding 360 keeps the result
        // in 0..359. Example: with a sensor at 90, ROTATION_0 gives 90, ROTATION_90 gives 0, and
        // ROTATION_270 gives (90 - 270 + 360) % 360 = 180. sensorOrientation stays 0 until
        // openCamera reads it.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        return (sensorOrientation - degrees + 360) % 360;

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each surface change recomputes the layout and retries session creation, which goes ahead
        // only once the camera is open and no session exists yet.
        viewSize = new Point(width, height);
        setPreviewSize(width, height);
        createCameraPreviewSession();
    }

    /*
     * Orders sizes by area; once the aspect ratio of the largest size is known,
     * sizes with another ratio or above 1920x1080 rank lowest.
     */
    static class SizeComparator implements Comparator<Size> {

        /**
         * Zero means plain area ordering; the array constructor sets it from the size with the
         * largest area.
         */
        float aspectRatio = 0;

        SizeComparator() {
        }

        SizeComparator(Size[] sizes) {
            Size s = Collections.max(Arrays.asList(sizes), new SizeComparator());
            aspectRatio = (float) s.getWidth() / s.getHeight();
        }

        public int compareSizes(Size o1, Size o2) {

            // A size off the target ratio or above 1920x1080 compares as smaller. Because o1 is
            // tested first, two such sizes each rank below the other. Areas are computed as long
            // values and reduced to their sign.
            if (aspectRatio != 0.0) {

                if (((float) o1.getWidth() / o1.getHeight()) != aspectRatio || o1.getWidth() > 1920 || o1.getHeight() > 1080)
                    return -1;

                if (((float) o2.getWidth() / o2.getHeight()) != aspectRatio || o2.getWidth() > 1920 || o2.getHeight() > 1080)
                    return 1;

            }

            return Long.signum((long) o1.getWidth() * o1.getHeight() - (long) o2.getWidth() * o2.getHeight());
        }

        @Override
        public int compare(Size o1, Size o2) {
            return compareSizes(o1, o2);
        }
    }

    private Size chooseOptimalSize(Size[] choices) {
        // Example: from 4032x3024, 1920x1080 and 1440x1080 the target ratio is 4:3; 4032x3024
        // exceeds the cap and 1920x1080 has another ratio, so 1440x1080 is chosen. Collections.max
        // replaces its candidate only when the next element compares greater, so if no size
        // qualifies, the first listed size is kept.
        return Collections.max(Arrays.asList(choices),
                new SizeComparator(choices));
    }


    @SuppressLint("InlinedApi")
    public void openCamera() {

        // Reads the chosen camera's characteristics, then starts an asynchronous open whose
        // callbacks run on backgroundHandler. startPreview creates that handler first.
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        String cameraID = null;
        try {
            String[] ids = manager.getCameraIdList();
            if (ids != null && ids.length > 0) {

                /*
                 * default to the first camera
                 */
                cameraID = ids[0];

                /* iterate cameras looking for first back-facing camera
                 * and break at the first back-facing one found
                 */
                for (String id : ids) {

                    CameraCharacteristics cc = manager.getCameraCharacteristics(id);
                    Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                    // The first back-facing match wins.
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraID = id;
                        break;
                    }
                }
            }

            // With no camera listed, nothing is opened.
            if (cameraID == null)
                return;

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraID);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return;
            }
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
            // An exception anywhere in this block, including Collections.max on an empty size
            // list, is printed, and execution still continues to the open below.
            Size largest = chooseOptimalSize(sizes);

            this.supportedSizes = sizes;

            previewSize = new Point(largest.getWidth(), largest.getHeight());

            // Same size as the preview, in YUV_420_888 format, with room for one image. Each image
            // must therefore be closed before the next can be acquired, and onImageAvailable does
            // this on every path.
            imageReader = ImageReader.newInstance(previewSize.x, previewSize.y, ImageFormat.YUV_420_888, 1);
            imageReader.setOnImageAvailableListener(this, backgroundHandler);

            //flash
            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashSupported = available == null ? false : available;

            // Stored for getCameraRotation, unboxed from the characteristic.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The permit is held while the open is in flight and is released by whichever state
            // callback fires. closeDriver() acquires it, so a close waits for a pending open. If the wait
            // times out, the camera is not opened.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                return;
            }
            manager.openCamera(cameraID, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice currentCameraDevice) {
                    // These callbacks arrive on backgroundHandler. Session creation is posted to
                    // the UI thread, where the surface view is also touched.
                    cameraDevice = currentCameraDevice;
                    cameraLock.release();

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (surfaceView != null) {
                                surfaceView.requestLayout();
                            }
                            createCameraPreviewSession();
                        }
                    });

                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Each terminal callback returns the permit taken before the open, so a
                    // closeDriver that is waiting can proceed.
                    cameraLock.release();
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    cameraLock.release();
                    camera.close();
                    cameraDevice = null;
                }
            }, backgroundHandler);
        } catch (Exception e) {
            // The open never started, so no callback will return the permit; it is returned here
            // instead.
            cameraLock.release();
            e.printStackTrace();
        }

    }

    @Override
    public synchronized void pausePreview() {

    }

    @Override
    public synchronized void stopPreview() {
        // The camera is closed first, then the thread its callbacks use.
        closeDriver();
        stopBackgroundThread();
    }

    @Override
    public void startPreview() {
        // The thread must exist before openCamera registers listeners on its handler.
        startBackgroundThread();
        openCamera();
    }

    @Override
    public void closeDriver() {

        try {

            // Clearing the builder lets createCameraPreviewSession build a fresh session after the
            // next open.
            previewRequestBuilder = null;

            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }

            // Waits for any open still in progress, so the device it produces is also closed here.
            cameraLock.acquire();
            closeCaptureSession();

            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }

        } catch (InterruptedException e) {

        } finally {
            cameraLock.release();
        }

    }


    synchronized void createCameraPreviewSession() {
        if (!surfaceView.getHolder().getSurface().isValid()) {
            return;
        }
        // A non-null builder means a session already exists, so this runs once per open.
        // surfaceChanged and onOpened both call it, and whichever finds the camera, size and
        // surface all ready creates the session. closeDriver() resets the builder to allow a new session.
        if (cameraDevice != null && viewSize != null && previewRequestBuilder == null) {
            try {
                Surface textureSurface = surfaceView.getHolder().getSurface();
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                previewRequestBuilder.addTarget(textureSurface);
                // Every repeating frame goes to both the display and the ImageReader, so
                // onImageAvailable sees the same frames that are shown.
                previewRequestBuilder.addTarget(imageReader.getSurface());

                // The null handler runs the session state callbacks on the calling thread's
                // looper.
                cameraDevice.createCaptureSession(Arrays.asList(textureSurface, imageReader.getSurface()),
                        new CameraCaptureSession.StateCallback() {

                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                // The camera is already closed
                                if (cameraDevice == null) {
                                    return;
                                }

                                // When the session is ready, we start displaying the preview.
                                captureSession = session;
                                try {
                                    // auto focus
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                    // Flash is automatically enabled when necessary.
                                    setAutoFlash(previewRequestBuilder);
                                    // Finally, we start displaying the camera preview.
                                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);

                                    // Once the repeating request runs, restart_preview is posted
                                    // to the handler set through setRestartHandler, if there is
                                    // one.
                                    if(captureHandler != null) {
                                        captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 0L);
                                    }


                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                            }
                        }, null
                );
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    private void setAutoFlash(CaptureRequest.Builder requestBuilder) {
        // Without flash, the template's default exposure mode is left unchanged.
        if (flashSupported) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
    }


    /**
     * Passed to setRepeatingRequest; neither partial nor completed results are acted on.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

        }
    };

    @Override
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        // One-shot: only the next image after this call is delivered. A second call before then
        // replaces the handler and the message code.
        resultHandler = handler;
        resultWhat = message;
        resultPending = true;
    }

    // takes 5/8 of the given size, kept within [min, max]
    private static int clamp(int x, int min, int max) {
        // Example: 1080 becomes 675, and 300 becomes 187, which is raised to 240.
        x = x * 5 / 8;
        if (x < min) {
            return min;
        }
        if (x > max) {
            return max;
        }
        return x;
    }


    @Override
    public synchronized Rect getFramingRect() {

        // Null until the camera is open and a view size exists.
        if (cameraDevice == null || viewSize == null)
            return null;

        int width = viewSize.x;
        int height = viewSize.y;

        // Example for a 1080x1920 view in any other orientation mode: w = 675 and h = 675, giving
        // the centered square (202, 622, 877, 1297).
        int w = clamp(viewSize.x, 240, 1200);
        int h = clamp(viewSize.y, 240, 675);

        int orientationMode = activity.getOrientationMode();

        // When activity.getOrientationMode() returns 0 or 2, or in multi-window mode, the width becomes 8/5 of the
        // height, capped at the view width. For a 1080x1920 view, h = 675, then w = 1080, and the
        // rect is (0, 622, 1080, 1297).
        if (orientationMode == 0 || orientationMode == 2 || CaptureActivity.isInMultiWindowMode(activity)) {
            w = 8 * h / 5;
            if(w > viewSize.x)
                w = viewSize.x;
        }

        int x = (width - w) / 2;
        int y = (height - h) / 2;

        framingRect.set(x, y, x + w, y + h);

        return framingRect;
    }

    @Override
    public void setRestartHandler(CaptureHandler handler) {
        this.captureHandler = handler;
    }

    @Override
    public synchronized Rect getFramingRectInPreview() {

        // The cached rect, once computed, is returned until onImageAvailable clears it for
        // recomputation on each answered frame.
        if (previewRect != null && !previewRect.isEmpty())
            return previewRect;

        // A fresh empty rect is stored before the null return below, so a failed attempt is
        // retried on the next call.
        previewRect = new Rect();

        Rect r = getFramingRect();

        if (r == null || previewSize == null) {
            return null;
        }

        int px = previewSize.x;
        int py = previewSize.y;

        // Preview sizes are in sensor orientation, so at 90 or 270 degrees width and height swap
        // to line the scale factors up with the view. Example: framing (202, 622, 877, 1297) in a
        // 1080x1920 view with a 1440x1080 preview maps to (202, 466, 877, 972).
        int orientation = getCameraRotation();
        if (orientation == 90 || orientation == 270) {
            px = previewSize.y;
            py = previewSize.x;
        }

        previewRect.set(r.left * px / viewSize.x,
                r.top * py / viewSize.y,
                r.right * px / viewSize.x,
                r.bottom * py / viewSize.y);

        return previewRect;
    }

    /**
     * Static, so it is shared by every instance of this class.
     */
    private static Image latestImage = null;

    public synchronized void onImageAvailable(final ImageReader reader) {
        // Runs on backgroundHandler's thread, as registered in openCamera, and is synchronized
        // against requestPreviewFrame and the framing methods.
        if (!surfaceView.getHolder().getSurface().isValid()) {
            return;
        }
        try {

            // With a one-image reader, an image left open would block acquireNextImage, so the
            // previous image is released first.
            if (latestImage != null) {
                latestImage.close();
                latestImage = null;
            }

            latestImage = reader.acquireNextImage();
            if (resultPending && latestImage != null) {

                resultPending = false;

                int w = latestImage.getWidth();
                int h = latestImage.getHeight();

                if (resultHandler != null) {
                    // Only plane 0, the luminance plane of YUV_420_888, is copied. Its row stride
                    // goes along because rows may be padded past the image width.
                    ByteBuffer yBuffer = latestImage.getPlanes()[0].getBuffer();
                    int rowStride = latestImage.getPlanes()[0].getRowStride();
                    byte[] data = null;

                    try {
                        // On allocation failure there is one retry after a GC request. A second
                        // failure drops this frame, and the pending flag stays cleared.
                        data = new byte[yBuffer.remaining()];
                    } catch (OutOfMemoryError outOfMemoryError) {
                        System.gc();
                        if (yBuffer == null) {
                            return;
                        }
                        try {
                            data = new byte[yBuffer.remaining()];
                        } catch (OutOfMemoryError outOfMemoryError1) {
                            latestImage.close();
                            latestImage = null;
                            return;
                        }
                    }

                    yBuffer.get(data);
                    latestImage.close();
                    latestImage = null;
                    // Clearing the cache forces the preview framing rect to be recomputed for the
                    // current rotation and view size.
                    previewRect = null;
                    previewRect = getFramingRectInPreview();


                    PreviewFrame px = new PreviewFrame(data, w, h, getCameraRotation(), rowStride);
                    Message msg = resultHandler.obtainMessage(resultWhat, px);
                    msg.sendToTarget();
                    // Dropping the handler means no later frame is sent until requestPreviewFrame
                    // is called again.
                    resultHandler = null;
                }

            } else {
                // With no request pending, the frame is dropped at once.
                if (latestImage != null) {
                    latestImage.close();
                    latestImage = null;
                }
            }

        } finally {
            // Frees the reader's single slot on every exit, including the early returns above.
            if (latestImage != null) {
                latestImage.close();
                latestImage = null;
            }
        }
    }

    @Keep
    public static boolean isCamera2ApiSupported(Activity activity) {
        // Returns false when there is no camera service, no listed camera, or any exception.
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        if (manager != null) {

            try {
                String[] ids = manager.getCameraIdList();
                if (ids != null && ids.length > 0) {
                    // Only the first listed camera's hardware level is consulted. Any exception
                    // yields false. LIMITED (0) and FULL (1) rank above LEGACY (2) though their
                    // numbers are lower.
                    CameraCharacteristics cc = manager.getCameraCharacteristics(ids[0]);
                    Integer hwl = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                    if (hwl != null && (hwl >= CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                            || hwl == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
                            || hwl == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL))
                        return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
