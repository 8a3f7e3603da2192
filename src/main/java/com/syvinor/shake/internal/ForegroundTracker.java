package com.syvinor.shake.internal;

import android.app.Activity;
import android.app.Application;

import com.syvinor.shake.internal.utils.ActivityLifecycleAdapter;

/**
 * Turns per-activity lifecycle callbacks into app foreground and background transitions by
 * counting started activities. Every callback is also forwarded to the activity tracker.
 */
public class ForegroundTracker extends ActivityLifecycleAdapter {

    private final Application application;
    private final ShakeController sessionListener;
    private final ActivityLifecycleRouter lifecycleCallback;

    private int startedActivityCount = 0;
    private boolean changingConfigurations = false;

    public ForegroundTracker(
            Application application,
            ShakeController sessionListener,
            ActivityLifecycleRouter lifecycleCallback
    ) {
        this.application = application;
        this.sessionListener = sessionListener;
        this.lifecycleCallback = lifecycleCallback;
    }

    public void register() {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        lifecycleCallback.activityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        lifecycleCallback.activityResumed(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        // Only the first started activity marks foreground. A start that follows a stop caused by
        // a configuration change, such as rotation, is not a new foreground.
        if (startedActivityCount == 1 && !changingConfigurations) {
            lifecycleCallback.appEnteredForeground(activity);
        }

        super.onActivityStarted(activity);
        sessionListener.stop();
        lifecycleCallback.activityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Saved before the decrement so that the next start can tell whether this stop was a
        // configuration change.
        changingConfigurations = activity.isChangingConfigurations();
        startedActivityCount--;
        if (startedActivityCount == 0 && !changingConfigurations) {
            lifecycleCallback.appEnteredBackground(activity);
        }

        super.onActivityStopped(activity);
        sessionListener.onActivityStopped(activity);
    }
}
