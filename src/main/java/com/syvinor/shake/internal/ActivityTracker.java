/*
 * Holds the current activity through a weak reference and hands it out only while it is still
 * alive, so the tracker itself does not keep the activity from being garbage collected.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.os.Build;

import java.lang.ref.WeakReference;

/**
 * Keeps a reference to current activity.
 */
public class ActivityTracker {
    private WeakReference<Activity> activityRef = null;

    Activity getCurrentActivity() {
        if (activityRef == null) {
            return null;
        }

        // The weak referent may already have been cleared, giving null, which isActivityAlive
        // treats as not alive.
        Activity activity = activityRef.get();
        if (!isActivityAlive(activity)) {
            return null;
        }

        return activity;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    private boolean isActivityAlive(Activity activity) {
        if (activity == null) {
            return false;
        }

        // isDestroyed() is only available from API 17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return !activity.isFinishing() && !activity.isDestroyed();
        } else {
            return !activity.isFinishing();
        }
    }
}
