package com.syvinor.shake.internal;

import com.syvinor.shake.internal.utils.Logger;

/**
 * Starts and stops shake sensing according to the shake flag, and turns a shake into a report
 * invocation.
 */
public class ShakeInvocation implements ShakeDetector.OnShakeListener {

    private ShakeDetector shakeSensor;

    private final FeatureFlags settings;
    private final BugReportTracker reportDialog;
    private final SensorAccessor screenshotSource;
    private final CurrentActivityInfo reportSender;
    private final RecordingController screenshotter;
    private final ShakeDetectorFactory shakeSensorFactory;

    public ShakeInvocation(FeatureFlags settings, BugReportTracker reportDialog, SensorAccessor screenshotSource, CurrentActivityInfo reportSender, RecordingController screenshotter, ShakeDetectorFactory shakeSensorFactory) {
        this.settings = settings;
        this.reportDialog = reportDialog;
        this.screenshotSource = screenshotSource;
        this.reportSender = reportSender;
        this.screenshotter = screenshotter;
        this.shakeSensorFactory = shakeSensorFactory;
    }

    /**
     * The sensor is not started while the shake activity is showing.
     */
    private void openReport() {
        if (!reportSender.isShakeActivityShown()) {
            shakeSensor.start(screenshotSource);
        }
    }

    private void stopDetection() {
        shakeSensor.stop();
    }

    @Override
    public void onShake() {
        // The flag is checked again on each shake, so disabling it suppresses shakes that are
        // already detected.
        if (settings.isShakeOnDeviceEventEnabled()) {
            Logger.debug("Device shaked");
            reportDialog.onInvoked();
            screenshotter.invoke();
        }
    }

    /**
     * Must run before onToggle, onShakeIfEnabled and onDetectionStopped, which all use
     * shakeSensor.
     */
    public void startDetection() {
        shakeSensor = shakeSensorFactory.createShakeDetector(this);
    }

    public void onToggle() {
        if (settings.isShakeOnDeviceEventEnabled()) {
            openReport();
        } else {
            stopDetection();
        }
    }

    public void onShakeIfEnabled() {
        if (settings.isShakeOnDeviceEventEnabled()) {
            openReport();
        }
    }

    public void onDetectionStopped() {
        stopDetection();
    }
}
