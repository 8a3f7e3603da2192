/*
 * Captures a bitmap of an activity. It first uses a fresh ActivityTracker to check that the
 * activity is not null, finishing or destroyed, failing with CaptureException if it is, and then
 * hands the activity to ScreenshotTaker.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

public class ActivityScreenshot {

    public static Bitmap captureActivity(Activity activity, View... ignoredViews) {
        ActivityTracker tracker = new ActivityTracker();
        tracker.setActivity(activity);
        Activity currentActivity = tracker.getCurrentActivity();

        if (currentActivity == null) {
            throw new CaptureException("Activity not running");
        }

        Bitmap screenshot = ScreenshotTaker.takeScreenshot(currentActivity);

        // A null bitmap is never returned to the caller; it becomes a CaptureException instead.
        if (screenshot != null) {
            return screenshot;
        }

        throw new CaptureException("Either height or width is <= 0");
    }
}
