/*
 * Answers each feature switch by first requiring SdkState to report reporting as active and then
 * reading one setting, mostly from the global report configuration and otherwise straight from
 * SdkState. Nothing is cached, so every call reflects the state at that moment. The last three
 * switches have no setting of their own and follow the activity history switch.
 */
package com.syvinor.shake.internal;

public class FeatureFlagsImpl implements FeatureFlags {

    @Override
    public boolean isBlackBoxEnabled() {
        return SdkState.isReportingActive() && SdkState.getGlobalReportConfiguration().isEnableBlackBox();
    }

    @Override
    public boolean isConsoleLogsEnabled2() {
        return SdkState.isReportingActive() && SdkState.getGlobalReportConfiguration().isConsoleLogsEnabled();
    }

    @Override
    public boolean isShakeOnScreenshotEnabled() {
        return SdkState.isReportingActive() && SdkState.getGlobalReportConfiguration().isInvokeShakeOnScreenshot();
    }

    /**
     * Reads SdkState's video flag rather than the report configuration, so it changes whenever
     * that flag is toggled at runtime.
     */
    @Override
    public boolean isRecordingEnabled() {
        return SdkState.isReportingActive() && SdkState.isVideoEnabled();
    }

    @Override
    public boolean isFloatingReportButtonEnabled() {
        return SdkState.isReportingActive() && SdkState.getGlobalReportConfiguration().isShowFloatingReportButton();
    }

    @Override
    public boolean isActivityHistoryEnabled() {
        return SdkState.isReportingActive() && SdkState.getGlobalReportConfiguration().isEnableActivityHistory();
    }

    /**
     * Tied to SdkState's shake-to-report flag, not to any network setting of the report
     * configuration.
     */
    @Override
    public boolean isNetworkLogEnabled() {
        return SdkState.isReportingActive() && SdkState.isShakeToReport();
    }

    @Override
    public boolean isShakeOnDeviceEventEnabled() {
        return SdkState.isReportingActive()
                && SdkState.getGlobalReportConfiguration().isInvokeShakeOnShakeDeviceEvent();
    }

    @Override
    public boolean isShakeOnRightEdgePanEnabled() {
        return SdkState.isReportingActive() && SdkState.getGlobalReportConfiguration().isInvokeShakeOnRightEdgePan();
    }

    /**
     * System events, taps and notifications are parts of the activity history and follow its
     * switch.
     */
    @Override
    public boolean isEnabled() {
        return isActivityHistoryEnabled();
    }

    @Override
    public boolean isTouchTrackingEnabled() {
        return isActivityHistoryEnabled();
    }

    @Override
    public boolean isNotificationEventsEnabled() {
        return isActivityHistoryEnabled();
    }

}
