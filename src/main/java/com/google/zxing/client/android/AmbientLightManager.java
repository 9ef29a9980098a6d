/*
 * Drives the torch from the ambient light sensor while a camera is open. onCameraOpened stores the
 * controller and registers for light readings, and onSensorChanged switches the torch through that
 * controller. onCameraClosed unregisters and drops the controller. Between the two thresholds the
 * torch is left as it was.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the torch on in the dark and off in bright light while a camera is open, from the
 * ambient light sensor's readings.
 */
public final class AmbientLightManager implements SensorEventListener {

    /**
     * Between 45 and 450 lux nothing changes, so readings near one threshold can't flip the torch
     * back and forth; for example, 100 lux after 30 lux leaves the torch on.
     */
    private static final float TOO_DARK_LUX = 45.0f;
    private static final float BRIGHT_ENOUGH_LUX = 450.0f;

    private final SensorManager sensorManager;
    private CaptureActivity.CameraController cameraController;
    private Sensor lightSensor;

    public AmbientLightManager(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void onCameraOpened(CaptureActivity.CameraController cameraController) {
        this.cameraController = cameraController;
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // A device without a light sensor gets no listener, so the torch is never switched from
        // here.
        if (lightSensor != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void onCameraClosed() {
        if (lightSensor != null) {
            sensorManager.unregisterListener(this);
            lightSensor = null;
        }
        // Cleared so that a reading arriving after closing does nothing.
        cameraController = null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // values[0] of a light sensor event is the illuminance in lux.
        float ambientLightLux = sensorEvent.values[0];
        if (cameraController != null) {
            if (ambientLightLux <= TOO_DARK_LUX) {
                cameraController.setTorch(true);
            } else if (ambientLightLux >= BRIGHT_ENOUGH_LUX) {
                cameraController.setTorch(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nothing to do
    }
}
