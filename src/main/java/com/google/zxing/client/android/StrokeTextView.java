/*
 * Draws the text twice: first the layout with the text paint switched to a black stroke, then
 * TextView's own fill on top. The paint's style and stroke width are put back between the two
 * passes.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text gets a dark outline under its fill, so that it stays readable over the
 * camera picture.
 */
public class StrokeTextView extends TextView {

    private static final int STROKE_COLOR = Color.BLACK;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            TextPaint paint = getPaint();
            float strokeWidth = paint.getStrokeWidth();
            paint.setStyle(Paint.Style.STROKE);
            // An eighth of the text size, but never under 2 px: 48 px text gets a 6 px outline,
            // and 12 px text gets 2 px.
            paint.setStrokeWidth(Math.max(2f, getTextSize() / 8f));
            paint.setColor(STROKE_COLOR);
            canvas.save();
            // Shifts the canvas past the left compound padding and the extended top padding before
            // drawing the layout.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            // Style and width go back before super draws; otherwise the fill would be drawn as a
            // stroke too.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(strokeWidth);
        }
        // TextView draws the fill in the current text colour over the outline.
        super.onDraw(canvas);
    }
}
