package com.syvinor.shake.internal;

import android.app.Activity;

/**
 * Start and reset for the system events, plus a session listener and activity start and stop hooks.
 */
public interface ShakeController {

    void start();

    void setCallback(SystemEventTracker.SessionListener listener);

    void onActivityStarted();

    void reset();

    SystemEventDispatcher getDispatcher();

    void onActivityStopped(Activity activity);

    void onConnectivityChanged();
}
