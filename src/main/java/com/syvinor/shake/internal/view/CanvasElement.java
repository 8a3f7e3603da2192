/*
 * Holds one stroke as a Path with its Paint; callers start it with moveTo, extend it with lineTo
 * and replay it onto any Canvas with draw, so the same strokes can be drawn on screen and onto the
 * saved image.
 */
package com.syvinor.shake.internal.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke drawn on an attachment in the annotation editor, in the image's own pixels.
 */
public class CanvasElement {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CanvasElement(int color, float strokeWidth) {
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void moveTo(float x, float y) {
        path.moveTo(x, y);
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
