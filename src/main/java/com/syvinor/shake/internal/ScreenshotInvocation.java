package com.syvinor.shake.internal;

import com.syvinor.shake.internal.utils.Logger;

public class ScreenshotInvocation implements ScreenshotObserver.ScreenshotListener {

    private final CurrentActivityInfo activityInfo;
    private final RecordingController shakeLogger;
    private final FilePickerFactory screenshotFactory;
    private final FeatureFlags shakeState;
    private final BugReportTracker touchEventSource;
    private ScreenshotObserver screenshotCapturer;

    public ScreenshotInvocation(FilePickerFactory screenshotFactory, FeatureFlags shakeState, BugReportTracker touchEventSource, CurrentActivityInfo activityInfo, RecordingController shakeLogger) {
        this.screenshotFactory = screenshotFactory;
        this.shakeState = shakeState;
        this.touchEventSource = touchEventSource;
        this.activityInfo = activityInfo;
        this.shakeLogger = shakeLogger;
    }

    /**
     * Must run before any other method, because screenshotCapturer is null until then.
     */
    public void init() {
        screenshotCapturer = screenshotFactory.createFilePicker(this);
    }

    /**
     * Each shake re-applies the screenshot setting. Observing starts when it is enabled and stops
     * when it has been turned off.
     */
    public void onShakeDetected() {
        if (shakeState.isShakeOnScreenshotEnabled()) {
            screenshotCapturer.register();
        } else {
            screenshotCapturer.unregister();
        }
    }

    public void onShakeDetectedIfShakeActivityHidden() {
        // only observe while the Shake activity is not in front
        if (shakeState.isShakeOnScreenshotEnabled() && !activityInfo.isShakeActivityShown()) {
            screenshotCapturer.register();
        }
    }

    /**
     * Stops observing regardless of the screenshot setting.
     */
    public void onShakeDismissed() {
        screenshotCapturer.unregister();
    }

    @Override
    public void onScreenshot(String screenshotFile) {
        // The setting is checked again on delivery, so a screenshot arriving after it was disabled
        // is ignored even while observation is still running.
        if (shakeState.isShakeOnScreenshotEnabled()) {
            Logger.info("Screenshot invocation");

            touchEventSource.onScreenshotInvocation();
            shakeLogger.handleScreenshot(screenshotFile, true);
        }
    }
}
