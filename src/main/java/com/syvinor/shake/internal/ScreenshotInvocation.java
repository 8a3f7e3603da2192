/*
 * Starts a bug report when the user takes a device screenshot, if the shake-on-screenshot flag is
 * on. A screenshot observer from the factory reports back to onScreenshot. The other methods
 * register or unregister that observer as the flag and the Shake activity's visibility change.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.utils.Logger;

public class ScreenshotInvocation implements ScreenshotObserver.ScreenshotListener {

    private final CurrentActivityInfo activityInfo;
    private final RecordingController recordingController;
    private final FilePickerFactory observerFactory;
    private final FeatureFlags flags;
    private final BugReportTracker bugReportTracker;
    private ScreenshotObserver screenshotObserver;

    public ScreenshotInvocation(FilePickerFactory observerFactory, FeatureFlags flags, BugReportTracker bugReportTracker, CurrentActivityInfo activityInfo, RecordingController recordingController) {
        this.observerFactory = observerFactory;
        this.flags = flags;
        this.bugReportTracker = bugReportTracker;
        this.activityInfo = activityInfo;
        this.recordingController = recordingController;
    }

    /**
     * Must run before any other method, because screenshotObserver is null until then.
     */
    public void init() {
        screenshotObserver = observerFactory.createFilePicker(this);
    }

    public void applyScreenshotSetting() {
        // Calling this after the flag changes brings the observer in line with it in both
        // directions. startObservingIfEnabled, by contrast, only registers.
        if (flags.isShakeOnScreenshotEnabled()) {
            screenshotObserver.register();
        } else {
            screenshotObserver.unregister();
        }
    }

    public void startObservingIfEnabled() {
        // only observe while the Shake activity is not in front
        if (flags.isShakeOnScreenshotEnabled() && !activityInfo.isShakeActivityShown()) {
            screenshotObserver.register();
        }
    }

    public void stopObserving() {
        screenshotObserver.unregister();
    }

    @Override
    public void onScreenshot(String screenshotUri) {
        // The flag is checked again here, so a screenshot that arrives after the flag turns off is
        // ignored even if the observer is still registered.
        if (flags.isShakeOnScreenshotEnabled()) {
            Logger.info("Screenshot invocation");

            bugReportTracker.onScreenshotInvocation();
            recordingController.handleScreenshot(screenshotUri, true);
        }
    }
}
