/*
 * Captures a screenshot of the current activity for a report draft. setActivity stores a weak
 * activity reference, so a held screenshot request does not keep the activity alive.
 * takeScreenshot captures that activity, applies the masks, saves the bitmap under the given id,
 * and records the file path and whether logs are included.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.graphics.Bitmap;

import com.syvinor.shake.internal.utils.BitmapUtils;
import com.syvinor.shake.internal.utils.Logger;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class ScreenshotController {
    private final ReportDraft screenshotView;
    private final ScreenshotMasker screenshotStore;
    private WeakReference<Activity> activityRef;

    public ScreenshotController(ReportDraft screenshotView, ScreenshotMasker screenshotStore) {
        this.screenshotView = screenshotView;
        this.screenshotStore = screenshotStore;
    }

    public void setActivity(WeakReference<Activity> activityRef) {
        // A null or already cleared reference is ignored and the previous one is kept.
        if (activityRef != null && activityRef.get() != null) {
            this.activityRef = activityRef;
        }
    }

    public void takeScreenshot(String imageId) {
        try {
            if (activityRef != null) {
                // The path is cleared before capturing, so a failed attempt does not leave an
                // earlier path in the draft.
                screenshotView.setScreenshotPath("");
                Bitmap screenshot = ActivityScreenshot.captureActivity(activityRef.get());

                // Masks are applied before the file is written, so the saved image is the masked
                // one.
                screenshotStore.applyMasks(screenshot);

                String filePath = BitmapUtils.saveBitmap(screenshot, activityRef.get(), imageId);
                screenshotView.setScreenshotPath(filePath);
                // Logs are included only when capture and save both succeed.
                screenshotView.setIncludeLogs(true);
            } else {
                Logger.error("Activity reference null");
                screenshotView.setIncludeLogs(false);
            }
        } catch (FileNotFoundException | CaptureException e) {
            Logger.error("Taking screenshot failed", e);
            screenshotView.setIncludeLogs(false);
        }
    }

}
