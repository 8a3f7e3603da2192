/*
 * Holds a weak reference to the current activity and hands out callbacks that show an
 * UploadSuccessBar over it when run.
 */
package com.syvinor.shake.internal;

import android.app.Activity;

import com.syvinor.shake.internal.view.UploadSuccessBar;

import java.lang.ref.WeakReference;

public class OverlayController {
    private WeakReference<Activity> activityRef;
    private UploadSuccessBar overlay;

    public void setActivityRef(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    public LogsUploadedCallback createShowTask() {
        return new LogsUploadedCallback() {
            @Override
            public void onAction() {
                // Checked when the callback runs, so a callback run before any activity is set, or
                // after the activity has been collected, does nothing.
                if (activityRef != null && activityRef.get() != null) {
                    overlay = new UploadSuccessBar(activityRef.get());
                    overlay.show(activityRef.get());
                }
            }
        };
    }
}
