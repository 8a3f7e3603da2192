/*
 * Shrinks the text after each layout until its wrapped height fits the view's content box.
 * onLayout subtracts the compound padding from its bounds and, when both sides are positive, hands
 * that space to fitText. fitText steps down from maxTextSize and measures each size with a
 * StaticLayout on a copied paint. It applies and reports a new size only if it differs from the
 * current one.
 */
package com.syvinor.shake.internal.utils;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that shrinks its text, down to a minimum size, until it fits its box. The listener
 * hears each change of size.
 */
public class AutoResizeTextView extends TextView {

    public interface OnTextResizeListener {
        void onTextResize(TextView textView, float oldSize, float newSize);
    }

    private OnTextResizeListener listener;
    private float maxTextSize;
    private float minTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text size from XML or the theme becomes the starting size, and the floor defaults to
        // 8sp in pixels.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    public void setListener(OnTextResizeListener listener) {
        this.listener = listener;
    }

    /**
     * Sizes are in pixels.
     */
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width > 0 && height > 0) {
            fitText(width, height);
        }
    }

    private void fitText(int width, int height) {
        float oldSize = getTextSize();
        float size = maxTextSize;
        TextPaint paint = new TextPaint(getPaint());
        // Each step lowers the size by one pixel, clamped at minTextSize. With max 20 and min 8,
        // it stops at the first size that fits, or at 8 even if the text still overflows.
        while (size > minTextSize && textHeight(paint, size, width) > height) {
            size = Math.max(minTextSize, size - 1);
        }
        // setTextSize causes another layout, where the same size is found again, so nothing
        // changes and the loop of layouts ends.
        if (size != oldSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (listener != null) {
                listener.onTextResize(this, oldSize, size);
            }
        }
    }

    private int textHeight(TextPaint paint, float size, int width) {
        paint.setTextSize(size);
        return new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true).getHeight();
    }
}
