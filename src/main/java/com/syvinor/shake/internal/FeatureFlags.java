package com.syvinor.shake.internal;

/**
 * The switches every part of the SDK reads before it records or reacts.
 */
public interface FeatureFlags {

    boolean isBlackBoxEnabled();

    boolean isConsoleLogsEnabled2();

    boolean isShakeOnScreenshotEnabled();

    boolean isRecordingEnabled();

    boolean isFloatingReportButtonEnabled();

    boolean isActivityHistoryEnabled();

    boolean isNetworkLogEnabled();

    boolean isShakeOnDeviceEventEnabled();

    boolean isShakeOnRightEdgePanEnabled();

    boolean isEnabled();

    boolean isTouchTrackingEnabled();

    boolean isNotificationEventsEnabled();
}
