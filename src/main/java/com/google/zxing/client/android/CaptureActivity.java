/*
 * Scanner screen that shows the camera preview, broadcasts each decoded barcode's text to this app
 * and shows status and result messages over the preview. The static entry points showScanner,
 * closeScanner and showResultMessage act on the static instance, which is the activity created
 * most recently. onStart loads a camera controller by reflection, opens it, then builds a
 * CaptureHandler with the current static decodeMode; onStop releases the handler and stops the
 * preview, and finish closes the camera. When handleDecode receives a result, it beeps, marks the
 * result points, broadcasts the text, queues a preview restart and plays a thumbnail animation
 * over the viewfinder frame. An orientation listener and configuration changes resize the preview,
 * but only while the started flag is set.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

/**
 * Scanner screen: shows the camera preview with a viewfinder ({@link ViewfinderView}),
 * broadcasts decoded barcodes and displays result messages.
 */
public final class CaptureActivity extends Activity {
    /**
     * Both names are read only by showResult when it builds the broadcast for a decoded barcode.
     */
    private final String BARCODE_RECEIVED_ACTION = "com.zxing.scanner.BARCODE_RECEIVED";
    private final String BARCODE_RECEIVED_EXTRA = "BARCODE_RECEIVED";

    /**
     * Created once in the first onStart and kept, because later onStart calls only load a
     * controller while this is null.
     */
    private CameraController cameraController;
    /**
     * Built fresh in each onStart and set to null in onStop, so a null value means the activity is
     * stopped.
     */
    private CaptureHandler handler;
    private ViewfinderView viewfinderView;
    private TextView statusView;
    private StrokeTextView resultMessageView;

    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, ?> decodeHints;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private AmbientLightManager ambientLightManager;

    private RelativeLayout animationWrapper;
    private ImageView thumbnailView;

    /**
     * Filled from the STATUS_MESSAGE extra in onCreate; showStatusView shows it only when it is
     * not empty.
     */
    private String statusMessage = null;
    /**
     * Both are set by showResultMessage. displayResultMessage reads them at once and again 400 ms
     * later in its delayed runnable.
     */
    private String resultMessage = null;
    private boolean resultSuccess = true;

    public static int a_3 = 0;
    public static int b = 1;
    public static int c = 2;
    /**
     * Static, so a value set by showScanner before the activity starts is still there when onStart
     * passes it to the CaptureHandler; it starts as c, which is 2.
     */
    private static int decodeMode = CaptureActivity.c;
    /**
     * The value -1 matches none of 0 to 3 in requestOrientation, so by default no orientation is
     * requested.
     */
    private static int orientationMode = -1;

    /**
     * Static, so it is shared by every instance and not just the current one.
     */
    private static boolean started = false;
    private int lastRotation = -1;
    OrientationEventListener orientationListener = null;

    /**
     * The static entry points act on this, and it is null when no scanner is open.
     */
    private static CaptureActivity instance;

    /**
     * Static, so a blink started by one instance can still be stopped by the next call to
     * displayResultMessage.
     */
    private static RepeatingTask blinker = null;

    ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * requestWindowFeature works only before content is set, which is why onCreate calls this
     * before setContentView.
     */
    private void setFullScreen() {
        // Make the view fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE); //取消标题
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        ); //全屏
    }

    public int getOrientationMode() {
        return orientationMode;
    }

    private void requestOrientation() {
        // Maps 0 to sensor portrait, 1 to landscape, 2 to reverse portrait and 3 to reverse
        // landscape; any other value leaves the orientation to the system.
        if (orientationMode == 0) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientationMode == 2) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (orientationMode == 1) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientationMode == 3) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setFullScreen();

        // Keeps the display on for as long as this window is shown, so the preview does not dim
        // during a scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        requestOrientation();

        setContentView(R.layout.capture);

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        ambientLightManager = new AmbientLightManager(this);

        // instance is the one the static entry points act on.
        instance = this;
        viewfinderView = findViewById(R.id.viewfinder_view);
        statusView = findViewById(R.id.status_view);
        resultMessageView = findViewById(R.id.result_message_view);
        animationWrapper = findViewById(R.id.animation_wrapper);
        // Built in code and not inflated from the layout. showResult places it inside
        // animationWrapper on every decode.
        thumbnailView = new ImageView(getApplicationContext());
        thumbnailView.setBackgroundColor(Color.TRANSPARENT);
        Bundle extras = getIntent().getExtras();
        // The message is read only once, at creation; showScanner puts it into the intent.
        if (extras != null) statusMessage = extras.getString("STATUS_MESSAGE");

        // Paired with disable() in onDestroy.
        startOrientationListener();
    }

    @SuppressWarnings("deprecation")
    private void startOrientationListener() {
        final WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                int rotation = windowManager.getDefaultDisplay().getRotation();

                // lastRotation starts at -1, so the first callback always triggers a resize. Later
                // callbacks act only when the display rotation has really changed, not on every
                // sensor reading.
                if (rotation != CaptureActivity.this.lastRotation) {
                    CaptureActivity.this.lastRotation = rotation;
                    CaptureActivity.this.resizePreview();
                }
            }
        };
        // On devices that cannot report orientation the listener stays off, and only
        // onConfigurationChanged triggers resizing.
        if (orientationListener.canDetectOrientation())
            orientationListener.enable();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // From API level 23, the camera2 controller is used only when its
            // isCamera2ApiSupported method returns true.
            if (this.cameraController == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both managers are loaded by name and need a (CaptureActivity, SurfaceView,
                // AmbientLightManager) constructor, so renaming either breaks loading.
                Class cameraManagerClass = Class.forName(
                        "com.google.zxing.client.android.newcamera.CameraManagerImpl");
                Constructor constructor = cameraManagerClass
                        .getDeclaredConstructor(CaptureActivity.class, SurfaceView.class,
                                AmbientLightManager.class);
                Method checkApi =
                        cameraManagerClass.getDeclaredMethod("isCamera2ApiSupported",
                                Activity.class);
                boolean isCamera2Supported = (Boolean) checkApi.invoke(
                        cameraManagerClass, this);
                if (isCamera2Supported) {
                    this.cameraController = (CameraController) constructor.newInstance(this,
                            findViewById(R.id.preview_view), ambientLightManager);
                }
            }
            // Reached when the API level is below 23 or camera2 is reported as unsupported, and
            // then loads the older controller in the same way.
            if (this.cameraController == null) {
                Class cameraManagerClass = Class.forName(
                        "com.google.zxing.client.android.oldcamera.CameraManager");
                Constructor constructor = cameraManagerClass
                        .getDeclaredConstructor(CaptureActivity.class, SurfaceView.class,
                                AmbientLightManager.class);
                this.cameraController = (CameraController) constructor.newInstance(this,
                        findViewById(R.id.preview_view), ambientLightManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SurfaceView surfaceView = findViewById(R.id.preview_view);
        // The camera must be open before the handler is built, because the handler receives the
        // controller and the current decodeMode.
        this.cameraController.openDriver(surfaceView);
        viewfinderView.setCameraManager(this.cameraController);
        showStatusView();
        displayResultMessage();
        beepManager.prepare();
        inactivityTimer.start();
        handler = new CaptureHandler(this, decodeFormats, decodeHints, characterSet, this.cameraController, decodeMode);
        this.cameraController.startPreview();
        // Set last, so resizePreview cannot reach the controller before the preview is running.
        started = true;
    }

    @Override
    protected void onStop() {
        started = false;
        // handler is recreated in every onStart. Dropping it here also makes
        // restartPreviewAfterDelay skip the restart message while stopped.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.stop();
        // Only stops the preview; the camera itself is closed in finish.
        cameraController.stopPreview();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        orientationListener.disable();
        orientationListener = null;
        super.onDestroy();
    }

    /**
     * Tells listeners that the scanner is closing. It sends through the static instance, so
     * callers must run it while instance is still set.
     */
    private static void sendCloseBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION");

        instance.sendBroadcast(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the camera through finish and then announces the close; the key
                // event still goes on to the superclass.
                finish();
                sendCloseBroadcast();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // The camera is released before the activity starts to finish, so it is not held during
        // the closing transition.
        cameraController.closeDriver(); // close the camera as fast as possible
        super.finish();
    }

    private void resizePreview() {
        // started is set last in onStart and cleared first in onStop, so resize requests outside
        // that span are dropped.
        if (!started) return;
        // Passes on the preview view's layout-parameter width and height as they are set, not its
        // measured size.
        int width, height;

        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) findViewById(R.id.preview_view).
                        getLayoutParams();

        width = lp.width;
        height = lp.height;
        cameraController.setPreviewSize(width, height);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes on configuration changes as well, alongside the orientation listener.
        resizePreview();
    }

    @Keep
    public static void showScanner(Activity activity, String statusMessage, int decodeMode) {
        // Only one scanner is kept: an older instance is finished before the new one starts.
        // decodeMode takes effect in the next onStart, when handler is created with it.
        if (instance != null) {
            instance.finish();
            instance = null;
        }

        CaptureActivity.decodeMode = decodeMode;

        // A new activity is launched, and its onCreate reads STATUS_MESSAGE from this intent.
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("STATUS_MESSAGE", statusMessage);

        activity.startActivity(intent);
    }

    @Keep
    public static void closeScanner() {
        // finish closes the camera before the close broadcast is sent.
        if (instance != null) {
            instance.finish();
            // sendCloseBroadcast() sends its broadcast through instance, so it must run before
            // instance is cleared.
            sendCloseBroadcast();

            instance = null;
        }
    }

    @Keep
    public static void showResultMessage(boolean success, String message) {
        // Callers must be on the main thread, because displayResultMessage() changes views and
        // creates a Handler on the calling thread.
        if (instance != null) {
            instance.resultMessage = message;
            instance.resultSuccess = success;
            instance.displayResultMessage();
        }
    }

    public void displayResultMessage() {
        // This cancels the blinking of an earlier error and shows the text again before the new
        // message. blinker is static and can outlive the instance that started it.
        if (blinker != null) blinker.stop();
        resultMessageView.setVisibility(View.VISIBLE);

        resultMessageView.setText(resultMessage);
        resultMessageView.setTextColor(Color.WHITE);

        // Gives the status text a black shadow of radius 8, so it stays readable over the camera
        // image.
        statusView.setShadowLayer(8, 0, 0, Color.BLACK);

        // The Handler is tied to the calling thread's Looper, so the colour change runs on that
        // thread 400 ms after the white text appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resultSuccess) {
                    resultMessageView.setTextColor(Color.GREEN);
                } else {
                    // Red, blinking text for errors
                    resultMessageView.setTextColor(Color.RED);
                    // With an interval of 1000 the first toggle comes after 1000 ms, and then
                    // delays alternate between 333 ms (1000/3) and 1000 ms. Starting from visible,
                    // the text hides at 1000, shows at 1333, hides at 2333 and shows at 2666, so
                    // it is hidden for 333 ms and shown for 1000 ms.
                    blinker = new RepeatingTask(1000, new Runnable() {
                        @Override
                        public void run() {
                            if (resultMessageView.getVisibility() == View.VISIBLE)
                                resultMessageView.setVisibility(View.INVISIBLE);
                            else resultMessageView.setVisibility(View.VISIBLE);
                        }
                    });
                    blinker.start();
                }
            }
        }, 400);
    }

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     *
     * @param rawResult   The contents of the barcode.
     * @param barcode     An image of the rawResult being scanned.
     * @param scaleFactor amount by which the image was scaled
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        // Each decode counts as activity for the inactivity timer.
        inactivityTimer.onActivity();

        // A null bitmap means there is no captured image, so there is no beep and no drawing;
        // showResult still broadcasts the text.
        boolean fromLiveScan = (barcode != null);
        if (fromLiveScan) {
            beepManager.playBeep();
            drawResultPoints(barcode, scaleFactor, rawResult);
        }
        showResult(rawResult, barcode);
    }

    /**
     * Superimpose a line for 1D or dots for 2D to highlight the key features of the
     * barcode.
     *
     * @param barcode     A bitmap of the captured image.
     * @param scaleFactor amount by which thumbnail was scaled
     * @param rawResult   The Result instance containing points of interest.
     */
    private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(0xC099CC00);
            // Two points get one thick line. Four points on UPC-A or EAN-13 get two lines with the
            // Paint's default stroke width. Any other count gets 10-pixel dots.
            if (points.length == 2) {
                paint.setStrokeWidth(4.0f);
                drawLine(canvas, paint, points[0], points[1], scaleFactor);
            } else if (points.length == 4 &&
                    (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
                            rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
                // UPC-A / EAN-13: draw two lines
                drawLine(canvas, paint, points[0], points[1], scaleFactor);
                drawLine(canvas, paint, points[2], points[3], scaleFactor);
            } else {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    if (point != null) {
                        // Points are multiplied by scaleFactor to fit the bitmap; for example, x =
                        // 100 with a scale of 0.5 is drawn at 50.
                        canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
                    }
                }
            }
        }
    }

    private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
        // A line is skipped when either end point is null.
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor *
                    b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    private void showResult(Result rawResult, Bitmap barcode) {
        if (rawResult != null) {
            Intent intent = new Intent();
            intent.setAction(BARCODE_RECEIVED_ACTION);
            // setPackage limits delivery to components of this app. Receivers must match
            // BARCODE_RECEIVED_ACTION and read the value under key BARCODE_RECEIVED_EXTRA.
            intent.setPackage(getPackageName());

            intent.putExtra(BARCODE_RECEIVED_EXTRA, rawResult.getText());

            sendBroadcast(intent);

            // The preview restart is queued 2000 ms ahead, while the thumbnail animation plays
            // over the frame.
            restartPreviewAfterDelay(2000L);
            Rect frame = viewfinderView.getFrame();
            // Sizes the thumbnail and places it with margins so it covers the viewfinder's frame
            // rectangle.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(frame.width() + 1, frame.height() + 1);
            params.leftMargin = frame.left;
            params.topMargin = frame.top;
            thumbnailView.setLayoutParams(params);
            thumbnailView.setImageBitmap(barcode);
            // addView fails for a view that already has a parent, so the thumbnail from the last
            // decode is removed before it is added again.
            animationWrapper.removeAllViews();
            animationWrapper.addView(thumbnailView);
            thumbnailView.setVisibility(View.VISIBLE);
            Animation scanAnimation = AnimationUtils.loadAnimation(this, R.animator.scan_animation);
            scanAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // Do nothing
                }

                public void onAnimationRepeat(Animation animation) {
                    // Do nothing
                }

                public void onAnimationEnd(Animation animation) {
                    thumbnailView.setVisibility(View.INVISIBLE);
                    viewfinderView.resumeScanLine();
                }
            });
            thumbnailView.startAnimation(scanAnimation);

            // The scan line stays paused until onAnimationEnd hides the thumbnail and resumes it.
            viewfinderView.pauseScanLine();
        }
    }

    public void restartPreviewAfterDelay(long delay) {
        // While stopped, handler is null, so no restart is queued; the status view is shown either
        // way.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, delay);
        }
        showStatusView();
    }

    private void showStatusView() {
        if (statusMessage != null && statusMessage.length() > 0)
            statusView.setText(statusMessage);
        statusView.setVisibility(View.VISIBLE);
        viewfinderView.setVisibility(View.VISIBLE);
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Builds a luminance source that covers only the framing rectangle of the preview frame, with
     * no horizontal mirroring (the final false). It returns null when there is no controller or no
     * rectangle.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        if (cameraController != null) {
            Rect rect = cameraController.getFramingRectInPreview();
            if (rect != null) {
                return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                        rect.width(), rect.height(), false);
            }
        }
        return null;
    }

    @Keep
    public static boolean isInMultiWindowMode(CaptureActivity activity) {
        try {
            // isInMultiWindowMode exists only from API level 24, so it is called by reflection.
            // Earlier levels and any reflection failure report false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return false;
            } else {
                Method method = activity.getClass().getMethod("isInMultiWindowMode");
                return (Boolean) method.invoke(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The contract that both reflectively loaded camera managers fulfil. This class calls
     * openDriver then startPreview in onStart, stopPreview in onStop, closeDriver in finish and
     * setPreviewSize on resize.
     */
    public interface CameraController {
        public void openDriver(SurfaceView surfaceView);

        public void startPreview();

        public void pausePreview();

        public void closeDriver();

        public void stopPreview();

        public void requestPreviewFrame(Handler previewHandler, int messageId);

        public Rect getFramingRectInPreview();

        public Rect getFramingRect();

        public void setPreviewSize(int width, int height);

        public void setTorch(boolean enabled);

        public void setRestartHandler(CaptureHandler handler);
    }

    /**
     * An inner class, so each task holds its activity. The runner checks isDestroyed on that
     * activity before each run.
     */
    public class RepeatingTask {
        private Runnable task;
        private Runnable runner;
        private Handler handler;
        private boolean shortNext, running;
        private int interval;

        /**
         * Runs the task repeatedly on the thread that creates this object.
         */
        public RepeatingTask(int interval, Runnable task) {
            this.interval = interval;
            setTask(task);
            // The Handler binds to the creating thread's Looper, so every run and repost happens
            // on that thread.
            handler = new Handler();
        }

        public void start() {
            // Repeated starts are ignored while running, so the task is never queued twice. stop()
            // clears running to allow a new start.
            if (running) return;
            // The first run comes after a full interval, not at once.
            handler.postDelayed(runner, interval);

            running = true;
        }

        public void stop() {
            handler.removeCallbacks(runner);

            running = false;
        }

        public void setTask(Runnable newTask) {
            // A null task is ignored, and the current task and runner stay in place.
            if (newTask == null) return;

            task = newTask;
            // A new runner object is built each time a task is set. stop() removes callbacks only
            // for the runner held at that moment.
            runner = new Runnable() {
                @Override
                public void run() {
                    // The task ends with the screen that started it.
                    if (task == null || isDestroyed()) return;
                    task.run();

                    // Alternate between the full interval and a third of it
                    if (shortNext) {
                        handler.postDelayed(runner, interval);
                        shortNext = false;
                    } else {
                        handler.postDelayed(runner, interval / 3);
                        shortNext = true;
                    }
                }
            };
        }
    }
}
