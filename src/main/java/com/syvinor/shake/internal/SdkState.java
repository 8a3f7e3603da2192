/*
 * Static, process-wide settings: the application, API key, user details, report token, branding,
 * device info and feature flags, each with plain getters and setters. Two members do more.
 * isAuthenticated combines a timestamp kept in preferences with the API key. setReportingActive
 * notifies a shared ShakeGlobalReportConfiguration, which refreshes the lifecycle registrar and
 * the device info sampling. setApplication must run before isAuthenticated or saveAuthTimestamp,
 * since both pass getApplication() to PrefsUtils.
 */
package com.syvinor.shake.internal;

import android.app.Application;

import com.syvinor.shake.ShakeGlobalReportConfiguration;
import com.syvinor.shake.ShakeInfo;
import com.syvinor.shake.internal.data.LocalBranding;
import com.syvinor.shake.internal.service.BlackBoxRecorder;
import com.syvinor.shake.internal.utils.PrefsUtils;

import java.util.concurrent.TimeUnit;

public class SdkState {
    private static Application application;
    /**
     * Backs the report token accessors: setReportToken writes it and getReportToken reads it.
     */
    private static String feedbackConfig;
    private static String userEmail;
    private static String userName;
    private static boolean reportingActive;

    private static boolean enabled;
    private static boolean feedbackEnabled;
    private static boolean videoEnabled;
    private static boolean shakeToReport;
    private static boolean screenshotEnabled;
    private static boolean notificationEnabled;
    private static boolean offlineMode;
    private static String apiKey;
    private static LocalBranding branding;
    private static boolean annotationEnabled;

    private static ShakeInfo shakeInfo;

    public static void setShakeInfo(ShakeInfo shakeInfo) {
        SdkState.shakeInfo = shakeInfo;
    }

    public static void setUserName(String userName) {
        SdkState.userName = userName;
    }

    public static void setReportToken(String feedbackConfig) {
        SdkState.feedbackConfig = feedbackConfig;
    }

    public static void setUserEmail(String userEmail) {
        SdkState.userEmail = userEmail;
    }

    public static String getReportToken() {
        return feedbackConfig;
    }

    public static String getUserEmail() {
        return userEmail;
    }

    public static ShakeInfo getShakeInfo() { return shakeInfo; }

    public static void setOfflineMode(boolean offlineMode) {
        SdkState.offlineMode = offlineMode;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isAuthenticated() {
        long lastAuthTimestamp = PrefsUtils.getLong(getApplication(), "app_last_auth_timestamp");
        // Authenticated means an auth timestamp saved within the last 59 minutes and a non-null
        // API key. Example: saved at time T, a check at T plus 58 minutes gives true and one at T
        // plus 60 minutes gives false. With no stored value, the result depends on the PrefsUtils
        // default.
        return lastAuthTimestamp >= System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(59L) && getApiKey() != null;
    }

    public static boolean isReportingActive() {
        return reportingActive;
    }

    public static boolean isScreenshotEnabled() {
        return screenshotEnabled;
    }

    public static boolean isVideoEnabled() {
        return videoEnabled;
    }

    public static boolean isShakeToReport() {
        return shakeToReport;
    }

    public static boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    public static boolean isFeedbackEnabled() {
        return feedbackEnabled;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static Application getApplication() {
        return application;
    }

    public static LocalBranding getBranding() {
        return branding;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setShakeToReport(boolean shakeToReport) {
        SdkState.shakeToReport = shakeToReport;
    }

    public static void setNotificationEnabled(boolean notificationEnabled) {
        SdkState.notificationEnabled = notificationEnabled;
    }

    public static void setFeedbackEnabled(boolean feedbackEnabled) {
        SdkState.feedbackEnabled = feedbackEnabled;
    }

    public static void setAnnotationEnabled(boolean annotationEnabled) {
        SdkState.annotationEnabled = annotationEnabled;
    }

    public static boolean isAnnotationEnabled() {
        return annotationEnabled;
    }

    public static void setApiKey(String apiKey) {
        SdkState.apiKey = apiKey;
    }

    public static void setEnabled(boolean enabled) {
        SdkState.enabled = enabled;
    }

    public static void setScreenshotEnabled(boolean screenshotEnabled) {
        SdkState.screenshotEnabled = screenshotEnabled;
    }

    public static void setVideoEnabled(boolean videoEnabled) {
        SdkState.videoEnabled = videoEnabled;
    }

    public static void setBranding(LocalBranding branding) {
        SdkState.branding = branding;
    }

    public static void setApplication(Application application) {
        SdkState.application = application;
    }

    public static void setReportingActive(boolean flag) {
        SdkState.reportingActive = flag;
        // The flag is stored before the listener runs, so anything the refresh reads through
        // isReportingActive already gets the new value.
        SdkState.globalConfiguration.onGlobalConfigurationChanged();
    }

    /**
     * Writes under the same key that isAuthenticated reads, so the 59-minute window counts from
     * this timestamp.
     */
    public static void saveAuthTimestamp(long timestamp) {
        PrefsUtils.putLong(getApplication(), "app_last_auth_timestamp", timestamp);
    }

    /**
     * A static final field is initialized when the class loads, so it is already set when
     * setReportingActive uses it, even though it is declared after that method.
     */
    private static final ShakeGlobalReportConfiguration globalConfiguration = new ShakeGlobalReportConfiguration() {

        @Override
        public void onGlobalConfigurationChanged() {

            // Either service may be absent from ServiceRegistry; a null one is simply skipped.
            ActivityLifecycleRouter registrar = ServiceRegistry.getRegistrar();
            if (registrar != null) {
                registrar.refresh();
            }

            BlackBoxRecorder deviceInfo = ServiceRegistry.getDeviceInfoService();
            if (deviceInfo != null) {
                deviceInfo.updateSampling();
            }
        }
    };

    /**
     * Returns the same listener instance that setReportingActive uses, so other callers can
     * trigger the same refresh.
     */
    public static ShakeGlobalReportConfiguration getGlobalReportConfiguration() {
        return globalConfiguration;
    }
}
