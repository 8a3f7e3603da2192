package com.syvinor.shake.internal;

import android.app.Activity;

/**
 * Start, stop and reset for shake detection, plus a session listener and an activity-stop hook.
 */
public interface ShakeController {

    void start();

    void setCallback(SystemEventTracker.SessionListener listener);

    void stop();

    void reset();

    SystemEventDispatcher getConfig();

    void onActivityStopped(Activity activity);

    void onConnectivityChanged();
}
