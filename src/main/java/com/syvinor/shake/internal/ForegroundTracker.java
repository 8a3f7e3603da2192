/*
 * Listens to the lifecycle of every activity in the application and forwards each event to
 * ActivityLifecycleRouter and ShakeController. It also derives app-level foreground and background
 * signals by counting started activities. The count going from 0 to 1 means foreground, and from 1
 * to 0 means background, unless a configuration change is in progress. Nothing is received until
 * register is called.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.app.Application;

import com.syvinor.shake.internal.utils.ActivityLifecycleAdapter;

public class ForegroundTracker extends ActivityLifecycleAdapter {

    private final Application application;
    private final ShakeController systemEventTracker;
    private final ActivityLifecycleRouter activityRouter;

    private int startedActivityCount = 0;
    /**
     * Set on each stop and kept until the next one, so a rotation suppresses both signals. The
     * stop takes the count from 1 to 0 with true, so no background fires; the start that follows
     * takes it back to 1, still sees true, and no foreground fires.
     */
    private boolean changingConfigurations = false;

    public ForegroundTracker(
            Application application,
            ShakeController systemEventTracker,
            ActivityLifecycleRouter activityRouter
    ) {
        this.application = application;
        this.systemEventTracker = systemEventTracker;
        this.activityRouter = activityRouter;
    }

    public void register() {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        activityRouter.activityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        activityRouter.activityResumed(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        // Checked before the router's activityStarted, so appEnteredForeground reaches the router
        // first for that activity.
        if (startedActivityCount == 1 && !changingConfigurations) {
            activityRouter.appEnteredForeground(activity);
        }

        super.onActivityStarted(activity);
        systemEventTracker.onActivityStarted();
        activityRouter.activityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        changingConfigurations = activity.isChangingConfigurations();
        startedActivityCount--;
        if (startedActivityCount == 0 && !changingConfigurations) {
            activityRouter.appEnteredBackground(activity);
        }

        super.onActivityStopped(activity);
        systemEventTracker.onActivityStopped(activity);
    }
}
