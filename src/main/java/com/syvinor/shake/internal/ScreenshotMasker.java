/*
 * Covers the screen areas of privacy-listed views in a screenshot with mask bitmaps. applyMasks
 * draws in place on the given bitmap: first over every visible hidden view, then over every
 * visible ignored view, both taken from the PrivacyManager.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.syvinor.shake.internal.utils.ScreenshotUtils;
import com.syvinor.shake.internal.view.ViewUtils;

public class ScreenshotMasker {

    private PrivacyManager viewFilters;
    private Context context;

    /**
     * Passed to ScreenshotUtils.createMaskBitmap. It stays 0 until setBlurRadius is called.
     */
    private int blurRadius;

    public ScreenshotMasker(Context context, PrivacyManager viewFilters) {
        this.context = context;
        this.viewFilters = viewFilters;
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
    }

    public void applyMasks(Bitmap bitmap) {
        drawViews(bitmap, viewFilters.getHiddenViews());
        drawViews(bitmap, viewFilters.getIgnoredViews());
    }

    private void drawViews(Bitmap bitmap, ViewCollection viewCollection) {
        for (View view : viewCollection.getViews()) {

            // skip views that are not visible on screen
            if (!ViewUtils.isVisibleOnScreen(view)) {
                continue;
            }

            // draw a mask over the view's area of the screenshot
            drawView(bitmap, view);
        }
    }

    private void drawView(Bitmap bitmap, View view) {
        int viewY = ViewUtils.getLocationY(view);
        int viewX = ViewUtils.getLocationX(view);
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        Bitmap blurredViewBitmap = ScreenshotUtils.createMaskBitmap(context, blurRadius, viewWidth, viewHeight);

        // Drawing onto the given bitmap requires it to be mutable. Mask positions come from
        // ViewUtils, so the screenshot must share their coordinate space.
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(blurredViewBitmap, viewX, viewY, new Paint());

        // we don't need to hold this
        blurredViewBitmap.recycle();
    }
}
