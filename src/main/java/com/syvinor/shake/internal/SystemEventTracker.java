/*
 * Turns lifecycle and connectivity callbacks into SystemEvents sent through SystemEventDispatcher.
 * It sends APP_LAUNCHED on start, FOREGROUND when the first activity starts, BACKGROUND when the
 * last one stops, and a connectivity event on each change. Every dispatch is skipped while
 * FeatureFlags reports disabled. Foreground detection repeats ForegroundTracker's counting with a
 * separate counter.
 */
package com.syvinor.shake.internal;

import android.app.Activity;

import com.syvinor.shake.internal.data.SystemEvent;
import com.syvinor.shake.internal.utils.NetworkUtils;

public class SystemEventTracker implements ShakeController {

    private final SystemEventDispatcher dispatcher;
    private final FeatureFlags config;

    /**
     * Number of started activities, updated only while the feature flag is enabled.
     */
    private int startedCount = 0;
    private boolean changingConfigurations = false;
    private SessionListener sessionListener;

    public SystemEventTracker(
            SystemEventDispatcher dispatcher,
            FeatureFlags config
    ) {
        this.dispatcher = dispatcher;
        this.config = config;
    }

    // Dispatch APP_LAUNCHED
    private void dispatchAppLaunched() {
        if (!config.isEnabled()) {
            return;
        }

        SystemEvent appLaunched = SystemEvent.buildAppLaunchedSystemEvent();
        dispatcher.dispatch(appLaunched);
    }

    // Dispatch FOREGROUND
    private void dispatchForeground() {
        if (!config.isEnabled()) {
            return;
        }

        startedCount++;
        // The flag from the latest stop suppresses the event after a rotation. That stop leaves
        // the count at 0 without BACKGROUND, and the following start brings it to 1 without
        // FOREGROUND.
        if (startedCount == 1 && !changingConfigurations) {
            dispatcher.dispatch(SystemEvent.buildForegroundSystemEvent());
        }
    }

    @Override
    public void start() {
        dispatchAppLaunched();
    }

    @Override
    public void onActivityStarted() {
        dispatchForeground();
    }

    /**
     * Only notifies the session listener; the counter and already dispatched events are left as
     * they are.
     */
    @Override
    public void reset() {
        if (sessionListener != null) {
            sessionListener.onSessionChanged();
        }
    }

    @Override
    public SystemEventDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatchBackground(activity);
    }

    // Dispatch BACKGROUND
    private void dispatchBackground(Activity activity) {
        if (!config.isEnabled()) {
            return;
        }

        changingConfigurations = activity.isChangingConfigurations();
        startedCount--;
        if (startedCount == 0 && !changingConfigurations) {
            dispatcher.dispatch(SystemEvent.buildBackgroundSystemEvent());
        }
    }

    /**
     * Records going online or offline, as the connectivity broadcast reports it.
     */
    @Override
    public void onConnectivityChanged() {
        if (!config.isEnabled()) {
            return;
        }
        // Connectivity is read through NetworkUtils at the moment of the call.
        dispatcher.dispatch(SystemEvent.buildConnectivitySystemEvent(NetworkUtils.isConnected(SdkState.getApplication())));
    }

    @Override
    public void setCallback(SessionListener callback) {
        this.sessionListener = callback;
    }

    public interface SessionListener {
        void onSessionChanged();
    }

}
