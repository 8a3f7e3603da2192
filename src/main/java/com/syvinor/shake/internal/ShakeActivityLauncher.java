/*
 * Remembers the foreground activity, other than the Shake screen itself, and starts the Shake
 * screen from it with the stored screenshot and video paths. setActivityRef is the one place where
 * both the stored reference and the shown flag change.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.content.Intent;

import com.syvinor.shake.presentation.ShakeActivity;

import java.lang.ref.WeakReference;

public class ShakeActivityLauncher implements CurrentActivityInfo {

    private final UserStorage reportData;
    private WeakReference<Activity> activityRef;
    private boolean shakeActivityShown = false;

    public ShakeActivityLauncher(UserStorage reportData) {
        this.reportData = reportData;
    }

    @Override
    public void launch() {
        // The reference is weak. If no activity was set or it has been collected, launch does
        // nothing.
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            Intent shakeIntent = new Intent(activity, ShakeActivity.class);
            shakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String screenshotPath = reportData.getScreenshotPath();
            String videoPath = reportData.getVideoPath();

            shakeIntent.putExtra("KEY_SCREENSHOT_FILE_PATH", screenshotPath);
            shakeIntent.putExtra("KEY_VIDEO_FILE_PATH", videoPath);

            activity.startActivity(shakeIntent);
        }
    }

    @Override
    public String getActivityName() {
        if (activityRef != null && activityRef.get() != null) {
            return activityRef.get().getClass().getSimpleName();
        }

        // Returns an empty string, not null, when no live activity is known.
        return "";
    }

    @Override
    public boolean isShakeActivityShown() {
        return shakeActivityShown;
    }

    public WeakReference<Activity> getActivityRef() {
        return activityRef;
    }

    public void setActivityRef(WeakReference<Activity> activityRef) {
        // Example: setting MainActivity stores it and clears the shown flag. Setting ShakeActivity
        // next keeps MainActivity as the launch base but sets the flag, so the Shake screen is not
        // stored as its own launch base. Classes are compared by simple name.
        if (activityRef != null && activityRef.get() != null &&
                !activityRef.get()
                        .getClass()
                        .getSimpleName()
                        .equals(ShakeActivity.class.getSimpleName())) {
            this.activityRef = activityRef;
        }

        if (activityRef != null && activityRef.get() != null) {
            shakeActivityShown = activityRef.get()
                    .getClass()
                    .getSimpleName()
                    .equals(ShakeActivity.class.getSimpleName());
        }
    }
}
