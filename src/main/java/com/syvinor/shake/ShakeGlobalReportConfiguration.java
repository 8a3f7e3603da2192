package com.syvinor.shake;

/**
 * What the SDK records and what opens a report. Every change calls onGlobalConfigurationChanged,
 * which the SDK overrides to apply it at once.
 */
public class ShakeGlobalReportConfiguration {

    /** The last minute of device metrics. */
    private volatile boolean enableBlackBox = true;
    /** The app's console (logcat) output. */
    private volatile boolean consoleLogsEnabled = true;
    /** A system screenshot opens a report. */
    private volatile boolean invokeShakeOnScreenshot = false;
    /** The floating report button. */
    private volatile boolean showFloatingReportButton = false;
    /** Screens, custom logs, network requests, taps, notifications and system events. */
    private volatile boolean enableActivityHistory = true;
    /** Shaking the device opens a report. */
    private volatile boolean invokeShakeOnShakeDeviceEvent = true;
    /** A swipe from the right edge opens a report. */
    private volatile boolean invokeShakeOnRightEdgePan = false;
    /** E-mail addresses, card numbers, tokens and secret headers are replaced in recorded data. */
    private volatile boolean sensitiveDataRedactionEnabled = true;

    public void onGlobalConfigurationChanged() {
    }

    public boolean isEnableBlackBox() {
        return enableBlackBox;
    }

    public void setEnableBlackBox(boolean enableBlackBox) {
        this.enableBlackBox = enableBlackBox;
        onGlobalConfigurationChanged();
    }

    public boolean isConsoleLogsEnabled() {
        return consoleLogsEnabled;
    }

    public void setConsoleLogsEnabled(boolean consoleLogsEnabled) {
        this.consoleLogsEnabled = consoleLogsEnabled;
        onGlobalConfigurationChanged();
    }

    public boolean isInvokeShakeOnScreenshot() {
        return invokeShakeOnScreenshot;
    }

    public void setInvokeShakeOnScreenshot(boolean invokeShakeOnScreenshot) {
        this.invokeShakeOnScreenshot = invokeShakeOnScreenshot;
        onGlobalConfigurationChanged();
    }

    public boolean isShowFloatingReportButton() {
        return showFloatingReportButton;
    }

    public void setShowFloatingReportButton(boolean showFloatingReportButton) {
        this.showFloatingReportButton = showFloatingReportButton;
        onGlobalConfigurationChanged();
    }

    public boolean isEnableActivityHistory() {
        return enableActivityHistory;
    }

    public void setEnableActivityHistory(boolean enableActivityHistory) {
        this.enableActivityHistory = enableActivityHistory;
        onGlobalConfigurationChanged();
    }

    public boolean isInvokeShakeOnShakeDeviceEvent() {
        return invokeShakeOnShakeDeviceEvent;
    }

    public void setInvokeShakeOnShakeDeviceEvent(boolean invokeShakeOnShakeDeviceEvent) {
        this.invokeShakeOnShakeDeviceEvent = invokeShakeOnShakeDeviceEvent;
        onGlobalConfigurationChanged();
    }

    public boolean isInvokeShakeOnRightEdgePan() {
        return invokeShakeOnRightEdgePan;
    }

    public void setInvokeShakeOnRightEdgePan(boolean invokeShakeOnRightEdgePan) {
        this.invokeShakeOnRightEdgePan = invokeShakeOnRightEdgePan;
        onGlobalConfigurationChanged();
    }

    public boolean isSensitiveDataRedactionEnabled() {
        return sensitiveDataRedactionEnabled;
    }

    public void setSensitiveDataRedactionEnabled(boolean sensitiveDataRedactionEnabled) {
        this.sensitiveDataRedactionEnabled = sensitiveDataRedactionEnabled;
        onGlobalConfigurationChanged();
    }
}
