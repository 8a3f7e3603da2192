/*
 * Computes a video frame size for recording from the display's full pixel size. The size is capped
 * by the device's high-quality camcorder profile, keeping the screen's aspect ratio. Each getter
 * recomputes from current display metrics and orientation through calculateSize, which feeds
 * computeScaledSize.
 */
package com.syvinor.shake.internal.service;

import android.content.Context;
import android.content.res.Configuration;
import android.media.CamcorderProfile;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class VideoSizeProvider {

    private final Context context;

    public VideoSizeProvider(Context context) {
        this.context = context;
    }

    /**
     * Holds only width and height; the rate and dpi passed to the constructor are not stored.
     */
    private static final class Size {
        private final int w;
        private final int h;

        Size(int w, int h, int rate, int dpi) {
            this.w = w;
            this.h = h;
        }
    }

    private Size calculateSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics reports the physical display size, including areas such as the navigation
        // bar.
        mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int dpi = displayMetrics.densityDpi;
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Without a QUALITY_HIGH profile, -1 for both limits tells computeScaledSize to skip the
        // cap.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        int maxWidth = camcorderProfile != null ? camcorderProfile.videoFrameWidth : -1;
        int maxHeight = camcorderProfile != null ? camcorderProfile.videoFrameHeight : -1;
        int frameRate = camcorderProfile != null ? camcorderProfile.videoFrameRate : 30;
        // At 100 percent the screen size passes through unscaled before the cap is applied.
        int percent = 100;

        return computeScaledSize(screenWidth, screenHeight, dpi, isLandscape, maxWidth, maxHeight, frameRate, percent);
    }

    private static Size computeScaledSize(
            int screenWidth,
            int screenHeight,
            int dpi,
            boolean landscape,
            int maxWidth,
            int maxHeight,
            int frameRate,
            int percent
    ) {
        // Scale the screen size by the given percentage
        int scaledWidth = screenWidth * percent / 100;
        int scaledHeight = screenHeight * percent / 100;

        // With both limits -1 there is no cap and the scaled screen size is returned as it is.
        if (maxWidth != -1 || maxHeight != -1) {
            // Portrait resolutions match landscape maxWidth and maxHeight are based on landscape assumption.
            int selectedWidth = landscape ? maxWidth : maxHeight;
            int selectedHeight = landscape ? maxHeight : maxWidth;
            // Only shrinks; a screen already within both limits keeps its size.
            if (selectedWidth < scaledWidth || selectedHeight < scaledHeight) {
                // Cross-multiplied in long to avoid int overflow: if the limit box is relatively
                // wider than the screen, height binds. Example: a 1080x2400 portrait screen
                // against 1080x1920 gives 1080 * 2400 >= 1920 * 1080, so the size becomes 864x1920
                // (1080 * 1920 / 2400).
                if ((long) selectedWidth * scaledHeight >= (long) selectedHeight * scaledWidth) {
                    scaledWidth = (scaledWidth * selectedHeight / scaledHeight);
                    scaledHeight = (selectedHeight);
                } else {
                    // Width-bound example: a 1440x3040 screen against a 1080-wide limit becomes
                    // 1080x2280 (3040 * 1080 / 1440), preserving the aspect ratio.
                    scaledHeight = (scaledHeight * selectedWidth / scaledWidth);
                    scaledWidth = (selectedWidth);
                }
            }
        }
        return new Size(scaledWidth, scaledHeight, frameRate, dpi);
    }

    /**
     * Each call recomputes, so a rotation between getWidth and getHeight can mix sizes from two
     * orientations.
     */
    public int getHeight() {
        return calculateSize().h;
    }

    public int getWidth() {
        return calculateSize().w;
    }
}
