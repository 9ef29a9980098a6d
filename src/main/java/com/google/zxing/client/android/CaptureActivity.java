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
    private final String A = "com.zxing.scanner.BARCODE_RECEIVED";
    private final String B = "BARCODE_RECEIVED";

    private CameraController e;
    private CaptureHandler f;
    private ViewfinderView g;
    private TextView h;
    private StrokeTextView i;

    private Collection<BarcodeFormat> j;
    private Map<DecodeHintType, ?> k;
    private String l;
    private h m;
    private com.google.zxing.client.android.b n;
    private AmbientLightManager o;

    private RelativeLayout p;
    private ImageView q;

    private String r = null;
    private String s = null;
    private boolean t = true;

    public static int a_3 = 0;
    public static int b = 1;
    public static int c = 2;
    private static int u = CaptureActivity.c;
    private static int v = -1;

    private static boolean w = false;
    private int x = -1;
    OrientationEventListener d = null;

    private static CaptureActivity y;

    private static a z = null;

    ViewfinderView a() {
        return g;
    }

    public Handler b() {
        return f;
    }

    private void g() {
        // Make the view fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE); //取消标题
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        ); //全屏
    }

    public int getOrientationMode() {
        return v;
    }

    private void h() {
        // Only values 0 to 3 request an orientation. Any other value, including the initial -1,
        // leaves the current setting untouched.
        if (v == 0) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (v == 2) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (v == 1) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (v == 3) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView below, so this call has to stay
        // ahead of it.
        g();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        h();

        setContentView(R.layout.capture);

        m = new h(this);
        n = new com.google.zxing.client.android.b(this);
        o = new AmbientLightManager(this);

        // y is the instance the static entry points act on.
        y = this;
        g = (ViewfinderView) findViewById(R.id.viewfinder_view);
        h = (TextView) findViewById(R.id.status_view);
        i = (StrokeTextView) findViewById(R.id.result_message_view);
        p = (RelativeLayout) findViewById(R.id.animation_wrapper);
        q = new ImageView(getApplicationContext());
        q.setBackgroundColor(Color.argb(0, 0, 0, 0));
        Bundle extras = getIntent().getExtras();
        if (extras != null) r = extras.getString("STATUS_MESSAGE");

        i();
    }

    @SuppressWarnings("deprecation")
    private void i() {
        final WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        d = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                int rotation = windowManager.getDefaultDisplay().getRotation();

                // x starts at -1, so the first callback always triggers a resize. Later callbacks
                // act only when the display rotation has really changed, not on every sensor
                // reading.
                if (rotation != CaptureActivity.this.x) {
                    CaptureActivity.this.x = rotation;
                    CaptureActivity.this.k();
                }
            }
        };
        if (d.canDetectOrientation())
            d.enable();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The Camera2-based manager is tried only on API 23 and up, and only if
            // isCamera2ApiSupported reports support. Otherwise the older manager below is used.
            if (this.e == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
                // isCamera2ApiSupported must be static, since the Class object is passed as the
                // receiver.
                boolean isCamera2Supported = (Boolean) checkApi.invoke(
                        cameraManagerClass, this);
                if (isCamera2Supported) {
                    this.e = (CameraController) constructor.newInstance(this,
                            (SurfaceView) findViewById(R.id.preview_view), o);
                }
            }
            if (this.e == null) {
                Class cameraManagerClass = Class.forName(
                        "com.google.zxing.client.android.oldcamera.CameraManager");
                Constructor constructor = cameraManagerClass
                        .getDeclaredConstructor(CaptureActivity.class, SurfaceView.class,
                                AmbientLightManager.class);
                this.e = (CameraController) constructor.newInstance(this,
                        (SurfaceView) findViewById(R.id.preview_view), o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        this.e.openDriver(surfaceView);
        g.setCameraManager(this.e);
        l();
        d();
        n.a();
        m.c();
        f = new CaptureHandler(this, j, k, l, this.e, u);
        this.e.startPreview();
        w = true;
    }

    @Override
    protected void onStop() {
        w = false;
        // f is recreated in every onStart. Dropping it here also makes a(long) skip the restart
        // message while stopped.
        if (f != null) {
            f.a();
            f = null;
        }
        m.b();
        e.stopPreview();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        m.d();
        // The listener is created in onCreate, so it is disabled here and not in onStop.
        d.disable();
        d = null;
        super.onDestroy();
    }

    private static void j() {
        Intent intent = new Intent();
        intent.setAction("com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION");

        y.sendBroadcast(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                j();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        e.closeDriver(); // close the camera as fast as possible
        super.finish();
    }

    private void k() {
        // w is set last in onStart and cleared first in onStop, so resize requests outside that
        // span are dropped.
        if (!w) return;
        int width, height;

        // These layout params may hold MATCH_PARENT or WRAP_CONTENT constants rather than pixel
        // sizes.
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) ((SurfaceView) findViewById(R.id.preview_view)).
                        getLayoutParams();

        width = lp.width;
        height = lp.height;
        e.setPreviewSize(width, height);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        k();
    }

    @Keep
    public static void showScanner(Activity activity, String statusMessage, int decodeMode) {
        // Only one scanner is kept: an older instance is finished before the new one starts.
        // decodeMode takes effect in the next onStart, when f is created with u.
        if (y != null) {
            y.finish();
            y = null;
        }

        CaptureActivity.u = decodeMode;

        v = CaptureActivity.v;

        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("STATUS_MESSAGE", statusMessage);

        activity.startActivity(intent);
    }

    @Keep
    public static void closeScanner() {
        if (y != null) {
            y.finish();
            // j() sends its broadcast through y, so it must run before y is cleared.
            j();

            y = null;
        }
    }

    @Keep
    public static void showResultMessage(boolean success, String message) {
        // Callers must be on the main thread, because d() changes views and creates a Handler on
        // the calling thread.
        if (y != null) {
            y.s = message;
            y.t = success;
            y.d();
        }
    }

    public void d() {
        // This cancels the blinking of an earlier error and shows the text again before the new
        // message. z is static and can outlive the instance that started it.
        if (z != null) z.b();
        i.setVisibility(View.VISIBLE);

        i.setText(s);
        i.setTextColor(Color.WHITE);

        h.setShadowLayer(8, 0, 0, Color.BLACK);

        // The message stays white for 400 ms, then turns green on success or red and blinking on
        // failure.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (t) {
                    i.setTextColor(Color.argb(255, 0, 255, 0));
                } else {
                    // Red, blinking text for errors
                    i.setTextColor(Color.argb(255, 255, 0, 0));
                    // With a 1000 ms interval, the text stays visible for 1000 ms and is hidden
                    // for about 333 ms.
                    z = new a(1000, new Runnable() {
                        @Override
                        public void run() {
                            if (i.getVisibility() == View.VISIBLE)
                                i.setVisibility(View.INVISIBLE);
                            else i.setVisibility(View.VISIBLE);
                        }
                    });
                    z.a();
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
    public void a(Result rawResult, Bitmap barcode, float scaleFactor) {
        m.a();

        // A null bitmap means the result did not come from the live preview. Nothing is drawn on
        // it, but the broadcast still follows.
        boolean fromLiveScan = (barcode != null);
        if (fromLiveScan) {
            n.b();
            a(barcode, scaleFactor, rawResult);
        }
        a(rawResult, barcode);
    }

    /**
     * Superimpose a line for 1D or dots for 2D to highlight the key features of the
     * barcode.
     *
     * @param barcode     A bitmap of the captured image.
     * @param scaleFactor amount by which thumbnail was scaled
     * @param rawResult   The Result instance containing points of interest.
     */
    private void a(Bitmap barcode, float scaleFactor, Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(0xC099CC00);
            // Two points draw one line. Four points draw two lines only for UPC-A and EAN-13,
            // using the paint's default hairline width. Any other count draws dots scaled by
            // scaleFactor, and null points are skipped.
            if (points.length == 2) {
                paint.setStrokeWidth(4.0f);
                a(canvas, paint, points[0], points[1], scaleFactor);
            } else if (points.length == 4 &&
                    (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
                            rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
                // UPC-A / EAN-13: draw two lines
                a(canvas, paint, points[0], points[1], scaleFactor);
                a(canvas, paint, points[2], points[3], scaleFactor);
            } else {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    if (point != null) {
                        canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
                    }
                }
            }
        }
    }

    private static void a(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor *
                    b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    private void a(Result rawResult, Bitmap barcode) {
        if (rawResult != null) {
            Intent intent = new Intent();
            intent.setAction(A);
            // setPackage limits delivery to components of this app. Receivers must match action A
            // and read the value under key B.
            intent.setPackage(getPackageName());

            intent.putExtra(B, rawResult.getText());

            sendBroadcast(intent);

            // The preview restart is queued 2000 ms later, and the status and viewfinder are shown
            // again right away.
            a(2000L);
            Rect frame = g.getFrame();
            // The overlay is one pixel larger than the frame in each direction and is placed at
            // the frame's top-left corner.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(frame.width() + 1, frame.height() + 1);
            params.leftMargin = frame.left;
            params.topMargin = frame.top;
            q.setLayoutParams(params);
            q.setImageBitmap(barcode);
            p.removeAllViews();
            p.addView(q);
            q.setVisibility(View.VISIBLE);
            Animation _animation = AnimationUtils.loadAnimation(this, R.animator.scan_animation);
            _animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // Do nothing
                }

                public void onAnimationRepeat(Animation animation) {
                    // Do nothing
                }

                public void onAnimationEnd(Animation animation) {
                    q.setVisibility(View.INVISIBLE);
                    g.b();
                }
            });
            q.startAnimation(_animation);

            g.a();
        }
    }

    public void a(long delay) {
        if (f != null) {
            f.sendEmptyMessageDelayed(R.id.restart_preview, delay);
        }
        l();
    }

    private void l() {
        if (r != null && r.length() > 0)
            h.setText(r);
        h.setVisibility(View.VISIBLE);
        g.setVisibility(View.VISIBLE);
    }

    public void e() {
        g.c();
    }

    public PlanarYUVLuminanceSource a(byte[] data, int width, int height) {
        // This returns null until a camera manager exists and has a rectangle, so callers must
        // handle null.
        if (e != null) {
            Rect rect = e.getFramingRectInPreview();
            if (rect != null) {
                return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                        rect.width(), rect.height(), false);
            }
        }
        return null;
    }

    @Keep
    public static boolean isInMultiWindowMode(CaptureActivity _this) {
        try {
            // Before API 24, or if the reflective call fails, false is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return false;
            } else {
                Method method = _this.getClass().getMethod("isInMultiWindowMode");
                return (Boolean) method.invoke(_this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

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

    public class a {
        private Runnable d;
        private Runnable e;
        private Handler c;
        private boolean g, f;
        private int b;

        /**
         * Runs the task repeatedly on the thread that creates this object.
         */
        public a(int _interval, Runnable _task) {
            // new Handler() binds to the Looper of the constructing thread, so that thread must
            // have one.
            b = _interval;
            a(_task);
            c = new Handler();
        }

        public void a() {
            // Repeated starts are ignored while running, so the task is never queued twice. b()
            // clears f to allow a new start.
            if (f) return;
            c.postDelayed(e, b);

            f = true;
        }

        public void b() {
            c.removeCallbacks(e);

            f = false;
        }

        public void a(Runnable newTask) {
            if (newTask == null) return;

            d = newTask;
            e = new Runnable() {
                @Override
                public void run() {
                    // The task ends with the screen that started it.
                    if (d == null || isDestroyed()) return;
                    d.run();

                    // Alternate between the full interval and a third of it
                    if (g) {
                        c.postDelayed(e, b);
                        g = false;
                    } else {
                        c.postDelayed(e, b / 3);
                        g = true;
                    }
                }
            };
        }
    }
}
