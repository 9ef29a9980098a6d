/*
 * Plays the device's part in the activity tests. launch registers a back camera and brings up
 * CaptureActivity from the intent the host started, and camera reaches the opened Camera by
 * reflection. frame renders a picture into the NV21 bytes that camera would deliver, turned by
 * SENSOR_ORIENTATION so that CaptureHandler's upright turn restores it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test side of the device: a back camera (sensor at 90 degrees) under Robolectric's camera
 * shadow, and pictures shown to it as NV21 frames.
 */
final class CameraFeed {

    /**
     * Tests also pass this as PreviewFrame's orientation, so frames are drawn a quarter turn from
     * the screen.
     */
    static final int SENSOR_ORIENTATION = 90;

    private CameraFeed() {
    }

    /**
     * Does what Android does after the game's showScanner call: starts the intent that the host
     * Activity started, then creates the preview surface.
     */
    static ActivityController<CaptureActivity> launch(Activity host) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = SENSOR_ORIENTATION;
        // Camera id 0 must be registered before the activity starts; launchWithoutCamera skips
        // this step and so leaves the scanner with no camera.
        ShadowCamera.addCameraInfo(0, info);
        return launchWithoutCamera(host);
    }

    /**
     * The same on a device whose camera can't be opened: it lists none.
     */
    static ActivityController<CaptureActivity> launchWithoutCamera(Activity host) {
        // showScanner must already have been called on the host; this takes the intent it started.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<CaptureActivity> controller =
                Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        SurfaceView surfaceView = controller.get().findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The surface's creation and its size are reported to each registered callback by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, surfaceView.getWidth(), surfaceView.getHeight());
        // Runs what the activity posted to the main looper in response, so the camera is open and
        // previewing on return.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The camera that the scanner's old-API camera manager opened, or null.
     */
    static Camera camera(CaptureActivity activity) {
        // Relies on the field names cameraController and camera; renaming either breaks these
        // tests.
        Object cameraManager = ReflectionHelpers.getField(activity, "cameraController");
        return ReflectionHelpers.getField(cameraManager, "camera");
    }

    /**
     * Shows the picture to the camera as a person aiming it would: centred on white, about half
     * the frame's shorter side in size, upright on screen, so turned to the sensor's orientation.
     */
    static byte[] frame(BufferedImage picture, int width, int height) {
        // With 90 degrees the screen is the sensor turned, so a 640x480 sensor frame shows as
        // 480x640.
        boolean quarterTurn = SENSOR_ORIENTATION == 90 || SENSOR_ORIENTATION == 270;
        int screenWidth = quarterTurn ? height : width;
        int screenHeight = quarterTurn ? width : height;
        // The picture's longer side becomes half the frame's shorter side: for a 640x480 frame and
        // a 100x50 picture, scale is 240/100 = 2.4, giving 240x120 pixels.
        double scale = Math.min(width, height) / 2.0 / Math.max(picture.getWidth(), picture.getHeight());
        int pictureWidth = (int) Math.round(picture.getWidth() * scale);
        int pictureHeight = (int) Math.round(picture.getHeight() * scale);

        BufferedImage sensor = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = sensor.createGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Screen coordinates to sensor coordinates: turn back by the sensor's orientation.
        AffineTransform toSensor = new AffineTransform();
        // Applied to points last step first: the screen centre moves to the origin, is turned by
        // -90 degrees, then moves to the sensor centre. For 640x480, screen (sx, sy) lands at
        // sensor (sy, 480 - sx), which CaptureHandler's 90-degree case puts back at upright column
        // sx - 1, row sy.
        toSensor.translate(width / 2.0, height / 2.0);
        toSensor.rotate(-Math.toRadians(SENSOR_ORIENTATION));
        toSensor.translate(-screenWidth / 2.0, -screenHeight / 2.0);
        graphics.setTransform(toSensor);
        // Centred in screen coordinates, so after the transform the picture is centred on the
        // sensor too.
        graphics.drawImage(picture, (screenWidth - pictureWidth) / 2, (screenHeight - pictureHeight) / 2,
                pictureWidth, pictureHeight, null);
        graphics.dispose();

        // NV21 is a full-size luminance plane followed by half as many chroma bytes: 640x480 gives
        // 307,200 + 153,600 = 460,800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // The gray raster's bytes fill exactly the luminance plane.
        sensor.getRaster().getDataElements(0, 0, width, height, nv21);
        // 128 is neutral chroma, so the frame carries no colour.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }
}
