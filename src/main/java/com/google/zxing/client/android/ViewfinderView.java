/*
 * Draws the scanning overlay over the preview, using the camera controller's framing rectangle: a
 * translucent mask around it, a white border, and a moving green line inside it while no result is
 * shown. Each draw with the line schedules the next one 40 ms later for the frame area only, so
 * the line keeps moving until pauseScanLine. resumeScanLine and drawViewfinder only invalidate,
 * which starts drawing again.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay on the camera preview: dims everything outside the framing rectangle, borders it and
 * runs a scan line down it while scanning.
 */
public final class ViewfinderView extends View {

    /**
     * 40 ms between redraws is 25 a second, and at 6 px a step the line moves 150 px a second.
     */
    private static final long ANIMATION_DELAY = 40L;
    private static final int SCAN_LINE_STEP = 6;
    /**
     * Black at alpha 0x60, so the picture around the frame is dimmed rather than hidden.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int BORDER_COLOR = Color.WHITE;
    private static final int SCAN_LINE_COLOR = 0xFF00FF00;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CaptureActivity.CameraController cameraManager;
    private boolean resultShown;
    private int scanLineOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CaptureActivity.CameraController cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * The framing rectangle in view coordinates, or null while the camera has none.
     */
    public Rect getFrame() {
        return cameraManager == null ? null : cameraManager.getFramingRect();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = getFrame();
        // Without a camera controller or a framing rectangle, nothing is drawn and no redraw is
        // scheduled.
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four bands: full width above and below the frame, plus strips to its left and right
        // between its top and bottom, so the mask never covers the frame itself.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(BORDER_COLOR);
        canvas.drawRect(frame, paint);

        if (!resultShown) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(SCAN_LINE_COLOR);
            // The offset wraps at the frame's height; with a 300 px frame it runs 6, 12, ..., 294,
            // 0. The max keeps a zero-height frame from dividing by zero.
            scanLineOffset = (scanLineOffset + SCAN_LINE_STEP) % Math.max(1, frame.height());
            int lineY = frame.top + scanLineOffset;
            // A 3 px band, inset 4 px on each side to stay inside the 4 px border.
            canvas.drawRect(frame.left + 4, lineY - 1, frame.right - 4, lineY + 2, paint);
            // Only the frame's rectangle is invalidated for the next step.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    /**
     * A result is shown over the frame: the scan line stops.
     */
    public void pauseScanLine() {
        // The invalidate draws once without the line, and since that draw schedules nothing, the
        // animation stops.
        resultShown = true;
        invalidate();
    }

    /**
     * The result's animation has ended: the scan line runs again.
     */
    public void resumeScanLine() {
        resultShown = false;
        invalidate();
    }

    /**
     * Redraws the viewfinder.
     */
    public void drawViewfinder() {
        invalidate();
    }
}
