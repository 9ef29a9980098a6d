/*
 * Carries a frame from the camera to CaptureHandler's decode thread; the fields are final, but the
 * array is the caller's own, stored without a copy.
 */
package com.google.zxing.client.android;

/**
 * One camera frame handed to the decode thread: the luminance bytes come first in data, rows
 * rowStride bytes apart, and orientation is the clockwise turn in degrees that makes it upright.
 */
public final class PreviewFrame {
    public final byte[] data;
    public final int width;
    public final int height;
    public final int orientation;
    /**
     * CaptureHandler reads byte y*rowStride+x, so data must hold at least
     * (height-1)*rowStride+width bytes.
     */
    public final int rowStride;

    public PreviewFrame(byte[] data, int width, int height, int orientation, int rowStride) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.rowStride = rowStride;
    }
}
