/*
 * Turns device shakes into bug-report invocations, gated by the shake setting. createDetector must
 * run first to build the detector with this object as its listener. applyShakeSetting then starts
 * or stops sensing to match the flag, startIfEnabled only starts it, and stop always stops it.
 * Sensing is not started while the shake activity is shown, and each shake checks the flag again
 * before it marks the report invoked and starts recording.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.utils.Logger;

public class ShakeInvocation implements ShakeDetector.OnShakeListener {

    private ShakeDetector shakeSensor;

    private final FeatureFlags settings;
    private final BugReportTracker bugReportTracker;
    private final SensorAccessor sensorAccessor;
    private final CurrentActivityInfo activityInfo;
    private final RecordingController recordingController;
    private final ShakeDetectorFactory shakeSensorFactory;

    public ShakeInvocation(FeatureFlags settings, BugReportTracker bugReportTracker, SensorAccessor sensorAccessor, CurrentActivityInfo activityInfo, RecordingController recordingController, ShakeDetectorFactory shakeSensorFactory) {
        this.settings = settings;
        this.bugReportTracker = bugReportTracker;
        this.sensorAccessor = sensorAccessor;
        this.activityInfo = activityInfo;
        this.recordingController = recordingController;
        this.shakeSensorFactory = shakeSensorFactory;
    }

    private void startSensor() {
        // Keeps a shake from starting another report while the shake activity is on screen.
        if (!activityInfo.isShakeActivityShown()) {
            shakeSensor.start(sensorAccessor);
        }
    }

    private void stopDetection() {
        shakeSensor.stop();
    }

    @Override
    public void onShake() {
        // Checked again here, so a shake that arrives after the setting was turned off is ignored.
        if (settings.isShakeOnDeviceEventEnabled()) {
            Logger.debug("Device shaked");
            // The tracker is told before the recording controller is invoked.
            bugReportTracker.onInvoked();
            recordingController.invoke();
        }
    }

    /**
     * Must run before applyShakeSetting, startIfEnabled and stop, which all use
     * shakeSensor.
     */
    public void createDetector() {
        shakeSensor = shakeSensorFactory.createShakeDetector(this);
    }

    public void applyShakeSetting() {
        // Meant for when the setting changes: the sensor follows the flag in both directions.
        if (settings.isShakeOnDeviceEventEnabled()) {
            startSensor();
        } else {
            stopDetection();
        }
    }

    public void startIfEnabled() {
        // Unlike applyShakeSetting, this never stops a running sensor.
        if (settings.isShakeOnDeviceEventEnabled()) {
            startSensor();
        }
    }

    public void stop() {
        stopDetection();
    }
}
