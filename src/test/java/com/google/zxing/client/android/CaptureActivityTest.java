/*
 * Drives the whole scanner through its public entry points under Robolectric: showScanner from a
 * plain host activity, with CameraFeed playing the camera. Broadcasts, tones, views and camera
 * shadows are checked as the results. Frames are fed by invoking the camera's preview callback
 * while await alternates short sleeps, which let the real decode thread run, with idling the main
 * looper, which delivers CaptureHandler's messages. Timed behaviour (the 2 s restart, auto-focus
 * retries, the five-minute close) is checked by idling the looper for set durations.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.newcamera.CameraManagerImpl;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner as a game uses it: opened with showScanner from a host Activity, with Robolectric's
 * camera as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /**
     * Status text passed to showScanner and expected in the status view.
     */
    private static final String STATUS = "Point at a code";
    /**
     * Actions of the barcode and closed broadcasts; the decoded text travels as the
     * BARCODE_RECEIVED extra.
     */
    private static final String BARCODE_RECEIVED = "com.zxing.scanner.BARCODE_RECEIVED";
    private static final String CLOSED = "com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION";

    private Activity host;
    private ActivityController<CaptureActivity> controller;

    @Before
    public void setUp() {
        host = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Each call starts a new scanner and replaces controller, so later calls on controller act on
     * the latest one.
     */
    private CaptureActivity open(int decodeMode) {
        CaptureActivity.showScanner(host, STATUS, decodeMode);
        controller = CameraFeed.launch(host);
        return controller.get();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static List<String> broadcasts(String action) {
        List<String> received = new ArrayList<>();
        // Broadcasts accumulate over the whole test, so counts include earlier scans; for the
        // closed action only the number of intents matters.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                received.add(intent.getStringExtra("BARCODE_RECEIVED"));
            }
        }
        return received;
    }

    private static BufferedImage picture(String text, BarcodeFormat format) throws WriterException {
        // A 2-module quiet zone on each side; asking for size 0x0 gives the symbol at its own size
        // in modules.
        BitMatrix code = new MultiFormatWriter().encode(text, format, 0, 0,
                Collections.singletonMap(EncodeHintType.MARGIN, 2));
        // Four pixels a module; a one-row (1D) code is drawn half as tall as it is wide.
        int width = code.getWidth() * 4;
        // A 1D code 100 modules wide becomes 400x200 pixels; a 2D code is 4 pixels per module both
        // ways.
        int height = code.getHeight() == 1 ? width / 2 : code.getHeight() * 4;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows past the code's height reuse its last row, which is how a one-row code is
                // stretched downward.
                image.setRGB(x, y, code.get(x / 4, Math.min(y / 4, code.getHeight() - 1)) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return image;
    }

    private static byte[] frameOf(String text, BarcodeFormat format) throws WriterException {
        // 640x480 is the sensor frame size in every frame test.
        return CameraFeed.frame(picture(text, format), 640, 480);
    }

    /**
     * Keeps the frame before the camera, as a person aiming it would, until a barcode broadcast
     * more than the given count has arrived or 10 s have passed.
     */
    private static List<String> aim(CaptureActivity activity, byte[] frame, int receivedBefore)
            throws InterruptedException {
        Camera camera = CameraFeed.camera(activity);
        // The frame is offered anew on each round of await, until the broadcast count passes
        // receivedBefore.
        await(() -> broadcasts(BARCODE_RECEIVED).size() > receivedBefore,
                () -> shadowOf(camera).invokePreviewCallback(frame));
        return broadcasts(BARCODE_RECEIVED);
    }

    /**
     * Runs the step, lets the decode thread work and the main looper catch up, until done or 10 s
     * have passed.
     */
    private static void await(BooleanSupplier done, Runnable step) throws InterruptedException {
        // The 10 s limit only bounds a failing test; the caller's assertion then reports the
        // failure.
        long end = System.currentTimeMillis() + 10000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            step.run();
            // The sleep gives the decode thread time, and idle then delivers what it posted, such
            // as decode_failed, which requests the next frame.
            Thread.sleep(20L);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showScannerOpensFullScreenWithStatusAndFinishesTheEarlierScanner() {
        // Fullscreen, the status text, a visible viewfinder and a previewing camera must all be in
        // place right after launch.
        CaptureActivity first = open(CaptureActivity.c);

        assertEquals(STATUS, ((TextView) first.findViewById(R.id.status_view)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.viewfinder_view).getVisibility());
        assertTrue((first.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(shadowOf(CameraFeed.camera(first)).isPreviewing());

        // A second showScanner while the first scanner is open finishes the first, so only one
        // scanner stays live.
        CaptureActivity second = open(CaptureActivity.c);
        assertTrue(first.isFinishing());
        assertFalse(second.isFinishing());
    }

    @Test
    public void camera2ManagerRunsTheCameraWhenItsApiIsSupported() {
        CameraManager cameraManager = (CameraManager) host.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics levels = Shadow.extract(characteristics);
        levels.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // With a FULL-level camera registered, the activity is expected to run its camera through
        // CameraManagerImpl.
        shadowOf(cameraManager).addCamera("0", characteristics);

        CaptureActivity.showScanner(host, STATUS, CaptureActivity.c);
        // Built without CameraFeed, so no old-API camera is registered.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(ReflectionHelpers.getField(activity, "cameraController") instanceof CameraManagerImpl);

        // The levels' numbers don't follow their rank: LIMITED 0, FULL 1, LEGACY 2, LEVEL_3 3.
        for (int level : new int[]{CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3}) {
            // The registered characteristics object is changed in place, so LIMITED and LEVEL_3
            // must also count as supported.
            levels.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
            assertTrue(CameraManagerImpl.isCamera2ApiSupported(host));
        }
    }

    @Test
    public void scannerStaysOpenWhenTheCameraCannotBeOpened() {
        CaptureActivity.showScanner(host, STATUS, CaptureActivity.c);
        // No camera info is registered, so no camera opens; the scanner must still show with its
        // status.
        controller = CameraFeed.launchWithoutCamera(host);
        CaptureActivity activity = controller.get();

        assertNull(CameraFeed.camera(activity));
        assertFalse(activity.isFinishing());
        assertEquals(STATUS, ((TextView) activity.findViewById(R.id.status_view)).getText().toString());
    }

    @Test
    public void qrFrameIsDecodedBroadcastAndScanningRestartsTwoSecondsLater() throws Exception {
        CaptureActivity activity = open(CaptureActivity.c);
        byte[] frame = frameOf("level 7 unlocked", BarcodeFormat.QR_CODE);

        // The first broadcast must carry exactly the encoded text.
        assertEquals(Arrays.asList("level 7 unlocked"), aim(activity, frame, 0));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The broadcast is addressed to the host's package only.
        assertEquals(host.getPackageName(), intent.getPackage());
        // A tone must have been played for the result.
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

        // No frame is asked for until the restart 2 s later.
        shadowOf(CameraFeed.camera(activity)).invokePreviewCallback(frame);
        Thread.sleep(200L);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one broadcast: the frame offered during the pause went undecoded.
        assertEquals(1, broadcasts(BARCODE_RECEIVED).size());

        // After the 2 s pass, a frame is asked for again, and a second scan of the same code
        // succeeds.
        idle(Duration.ofSeconds(2));
        assertEquals(2, aim(activity, frame, 1).size());
    }

    @Test
    public void decodeModeChoosesTheFormats() throws Exception {
        CaptureActivity twoD = open(CaptureActivity.b);
        shadowOf(CameraFeed.camera(twoD)).invokePreviewCallback(frameOf("CODE128", BarcodeFormat.CODE_128));
        // The Code 128 frame fails and the next one is asked for; only the QR Code is read.
        assertEquals(Arrays.asList("two"), aim(twoD, frameOf("two", BarcodeFormat.QR_CODE), 0));

        // Opening the 1D scanner finishes the 2D one; the earlier "two" broadcast stays in the
        // list, hence receivedBefore 1.
        CaptureActivity oneD = open(CaptureActivity.a_3);
        assertEquals(Arrays.asList("two", "CODE128"),
                aim(oneD, frameOf("CODE128", BarcodeFormat.CODE_128), 1));
    }

    @Test
    public void dataMatrixFrameIsReadThroughTheDetector() throws Exception {
        CaptureActivity activity = open(CaptureActivity.c);
        // The default set of formats includes DATA_MATRIX, so CaptureHandler builds a
        // DataMatrixReader and reads this frame with it.
        assertEquals(Arrays.asList("DM 42"), aim(activity, frameOf("DM 42", BarcodeFormat.DATA_MATRIX), 0));
    }

    @Test
    public void frameWithRowsWiderThanItsWidthIsRead() throws Exception {
        CaptureActivity activity = open(CaptureActivity.c);
        // Reaches the preview callback through the fields cameraController, previewCallback and
        // previewHandler; renaming any of them breaks this test.
        Object previewCallback = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraController"), "previewCallback");
        // The handler that asks for the first frame is the decode thread's.
        Handler decodeHandler = ReflectionHelpers.getField(previewCallback, "previewHandler");
        byte[] frame = frameOf("padded rows", BarcodeFormat.QR_CODE);
        // 704-byte rows for a 640-pixel width leave 64 zero bytes at the end of each row, which
        // CaptureHandler must skip; only the 480 luminance rows are copied.
        int rowStride = 704;
        byte[] padded = new byte[rowStride * 480];
        for (int y = 0; y < 480; y++) {
            System.arraycopy(frame, y * 640, padded, y * rowStride, 640);
        }

        // Posted straight to the decode thread rather than through the camera, so this
        // PreviewFrame's rowStride is the one under test.
        decodeHandler.obtainMessage(R.id.decode,
                new PreviewFrame(padded, 640, 480, CameraFeed.SENSOR_ORIENTATION, rowStride)).sendToTarget();
        // Nothing is offered: the single posted frame must be read on its own.
        await(() -> !broadcasts(BARCODE_RECEIVED).isEmpty(), () -> { });
        assertEquals(Arrays.asList("padded rows"), broadcasts(BARCODE_RECEIVED));
    }

    @Test
    public void resultMessageTurnsGreenOnSuccessAndBlinksRedOnFailure() {
        CaptureActivity activity = open(CaptureActivity.c);
        TextView message = activity.findViewById(R.id.result_message_view);

        CaptureActivity.showResultMessage(true, "Saved");
        assertEquals("Saved", message.getText().toString());
        assertEquals(Color.WHITE, message.getCurrentTextColor());
        // 400 ms of looper time is enough for the colour change.
        idle(Duration.ofMillis(400));
        assertEquals(Color.GREEN, message.getCurrentTextColor());

        CaptureActivity.showResultMessage(false, "Unknown code");
        assertEquals(Color.WHITE, message.getCurrentTextColor());
        idle(Duration.ofMillis(400));
        assertEquals(Color.RED, message.getCurrentTextColor());
        // A failure blinks: the text is hidden 1400 ms after the message and shown again 334 ms
        // later.
        idle(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, message.getVisibility());
        idle(Duration.ofMillis(334));
        assertEquals(View.VISIBLE, message.getVisibility());

        // A new message is seen even when it comes while the blinking text is hidden.
        idle(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, message.getVisibility());
        // A new message makes the view visible at once, without waiting for the blink.
        CaptureActivity.showResultMessage(false, "Try again");
        assertEquals(View.VISIBLE, message.getVisibility());

        // The blinking ends with the screen.
        idle(Duration.ofMillis(400));
        CaptureActivity.closeScanner();
        // After close and destroy, 2 s of looper time in 100 ms steps must leave the visibility as
        // it was, so no blink task outlives the activity.
        controller.pause().stop().destroy();
        int shown = message.getVisibility();
        for (int step = 0; step < 20; step++) {
            idle(Duration.ofMillis(100));
            assertEquals(shown, message.getVisibility());
        }
    }

    @Test
    public void closeScannerAndBackKeyFinishAndTellTheGame() {
        CaptureActivity activity = open(CaptureActivity.c);
        Camera camera = CameraFeed.camera(activity);

        // closeScanner is static, so the game closes the scanner without holding a reference to
        // it.
        CaptureActivity.closeScanner();
        assertTrue(activity.isFinishing());
        assertEquals(1, broadcasts(CLOSED).size());
        controller.pause().stop().destroy();
        // The camera must be released once the activity is destroyed.
        assertTrue(shadowOf(camera).isReleased());

        CaptureActivity reopened = open(CaptureActivity.c);
        // The back key closes the scanner the same way and adds a second closed broadcast.
        reopened.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(reopened.isFinishing());
        assertEquals(2, broadcasts(CLOSED).size());
    }

    @Test
    public void configurationChangeResizesThePreviewToCoverTheScreen() {
        CaptureActivity activity = open(CaptureActivity.c);
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        ViewGroup.LayoutParams portrait = new ViewGroup.LayoutParams(preview.getLayoutParams());
        Camera.Size previewSize = CameraFeed.camera(activity).getParameters().getPreviewSize();
        // The camera frame's width over its height; 640x480, for example, gives 4/3.
        float ratio = previewSize.width / (float) previewSize.height;
        // Turned upright, the preview is as tall as the camera's frame is wide.
        assertEquals(ratio, portrait.height / (float) portrait.width, 0.01f);

        // Switches the qualifiers to landscape and pushes the configuration change through the
        // activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        ViewGroup.LayoutParams landscape = preview.getLayoutParams();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        assertNotEquals(portrait.width, landscape.width);
        // In landscape the preview must cover the whole screen while keeping the camera's aspect
        // ratio, so one side may run past the screen.
        assertTrue(landscape.width >= screenWidth && landscape.height >= screenHeight);
        assertEquals(ratio, landscape.width / (float) landscape.height, 0.01f);
    }

    @Test
    public void torchFollowsTheAmbientLight() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The light sensor is added before the scanner opens, as AmbientLightManager looks it up
        // in onCameraOpened.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensorManager).addSensor(light);
        CaptureActivity activity = open(CaptureActivity.c);
        Camera camera = CameraFeed.camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(parameters))
                .setSupportedFlashModes("auto", "on", "off", "torch");

        // 10 lux is at or below the 45 lux threshold, so the torch goes on.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{10f}).build());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // 1000 lux is at or above 450 lux, so the torch goes off.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{1000f}).build());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void autoFocusRepeatsWhilePreviewingAndStopsOnPause() {
        CaptureActivity activity = open(CaptureActivity.c);
        Camera camera = CameraFeed.camera(activity);
        // FocusController's constructor asks for focus at once.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // Answering the request clears the shadow's flag, so a later true can only come from a new
        // request.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        // FocusController's 2 s retry fires here.
        idle(Duration.ofSeconds(2));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The answer just given queues a retry, and pausing must remove it, so 3 s later nothing
        // has been requested.
        controller.pause().stop();
        idle(Duration.ofSeconds(3));
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void fiveMinutesWithoutAScanCloseTheScanner() {
        CaptureActivity activity = open(CaptureActivity.c);
        // Matches InactivityTimer's 300,000 ms: still open at 4 minutes, closed at 5, with one
        // closed broadcast.
        idle(Duration.ofMinutes(4));
        assertFalse(activity.isFinishing());
        idle(Duration.ofMinutes(1));
        assertTrue(activity.isFinishing());
        assertEquals(1, broadcasts(CLOSED).size());
    }
}
