package com.syvinor.shake.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class ScreenshotUtils {

    /**
     * A tile that hides a private view: solid grey, or a lighter grey when a blur radius is set.
     */
    public static Bitmap createMaskBitmap(Context context, int blurRadius, int width, int height) {
        Bitmap mask = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        mask.eraseColor(blurRadius > 0 ? Color.LTGRAY : Color.DKGRAY);
        return mask;
    }
}
