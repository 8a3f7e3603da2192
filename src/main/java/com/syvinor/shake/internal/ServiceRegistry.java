package com.syvinor.shake.internal;

import com.syvinor.shake.internal.service.BlackBoxRecorder;
import com.syvinor.shake.internal.notification.NotificationEventRecorder;

/**
 * Process-wide static holder for shared services. Each field stays null until its setter runs, so
 * a getter called before setup returns null.
 */
public class ServiceRegistry {

    private static AppService appService;
    private static SensorRegistrar apiClient;
    private static ShakeController systemEventTracker;
    private static BugReportTracker systemEventDispatcher;
    private static ActivityHistoryTracker reportSender;
    private static NotificationEventRecorder notificationCenter;
    private static ReportDraft reportStore;
    private static BlackBoxRecorder deviceInfoService;
    private static LogEventRecorder shakeDetector;
    private static ForegroundTracker foregroundTracker;
    private static AttachmentFilter bugReportTracker;
    private static ReportManager shakeStorage;
    private static NetworkRequestRecorder sessionStore;
    private static LogWriter configProvider;
    private static PrivacyManager uploadQueue;
    private static SensitiveDataRedactor settingsStore;
    private static ActivityLifecycleRouter registrar;

    public static AppService getAppService() {
        return appService;
    }

    public static BlackBoxRecorder getDeviceInfoService() {
        return deviceInfoService;
    }

    public static SensorRegistrar getApiClient() {
        return apiClient;
    }

    public static LogWriter getConfigProvider() {
        return configProvider;
    }

    public static ForegroundTracker getForegroundTracker() {
        return foregroundTracker;
    }

    /**
     * Returns the instance passed to setShakeDetector, not the one passed to setReportStore.
     */
    public static LogEventRecorder getReportStore() {
        return shakeDetector;
    }

    public static NetworkRequestRecorder getSessionStore() {
        return sessionStore;
    }

    public static NotificationEventRecorder getNotificationCenter() {
        return notificationCenter;
    }

    public static PrivacyManager getUploadQueue() {
        return uploadQueue;
    }

    /**
     * Returns the instance passed to setShakeStorage.
     */
    public static ReportManager getSessionStorage() {
        return shakeStorage;
    }

    public static SensitiveDataRedactor getSettingsStore() {
        return settingsStore;
    }

    public static ShakeController getSystemEventTracker() {
        return systemEventTracker;
    }

    /**
     * Returns the instance passed to setReportStore.
     */
    public static ReportDraft getSensorRegistrar() {
        return reportStore;
    }

    public static ActivityLifecycleRouter getRegistrar() {
        return registrar;
    }

    public static AttachmentFilter getBugReportTracker() {
        return bugReportTracker;
    }

    public static BugReportTracker getSystemEventDispatcher() {
        return systemEventDispatcher;
    }

    public static ActivityHistoryTracker getReportSender() {
        return reportSender;
    }

    /**
     * Each setter replaces the stored instance. A reference obtained earlier from a getter still
     * points to the old instance.
     */
    public static void setAppService(AppService appService) {
        ServiceRegistry.appService = appService;
    }

    public static void setShakeStorage(ReportManager shakeStorage) {
        ServiceRegistry.shakeStorage = shakeStorage;
    }

    public static void setApiClient(SensorRegistrar apiClient) {
        ServiceRegistry.apiClient = apiClient;
    }

    public static void setSystemEventTracker(ShakeController systemEventTracker) {
        ServiceRegistry.systemEventTracker = systemEventTracker;
    }

    public static void setSystemEventDispatcher(BugReportTracker systemEventDispatcher) {
        ServiceRegistry.systemEventDispatcher = systemEventDispatcher;
    }

    public static void setSessionStore(NetworkRequestRecorder sessionStore) {
        ServiceRegistry.sessionStore = sessionStore;
    }

    public static void setReportSender(ActivityHistoryTracker reportSender) {
        ServiceRegistry.reportSender = reportSender;
    }

    public static void setNotificationCenter(NotificationEventRecorder notificationCenter) {
        ServiceRegistry.notificationCenter = notificationCenter;
    }

    public static void setRegistrar(ActivityLifecycleRouter registrar) {
        ServiceRegistry.registrar = registrar;
    }

    public static void setReportStore(ReportDraft reportStore) {
        ServiceRegistry.reportStore = reportStore;
    }

    public static void setDeviceInfoService(BlackBoxRecorder deviceInfoService) {
        ServiceRegistry.deviceInfoService = deviceInfoService;
    }

    public static void setShakeDetector(LogEventRecorder shakeDetector) {
        ServiceRegistry.shakeDetector = shakeDetector;
    }

    public static void setForegroundTracker(ForegroundTracker foregroundTracker) {
        ServiceRegistry.foregroundTracker = foregroundTracker;
    }

    public static void setBugReportTracker(AttachmentFilter bugReportTracker) {
        ServiceRegistry.bugReportTracker = bugReportTracker;
    }

    public static void setConfigProvider(LogWriter configProvider) {
        ServiceRegistry.configProvider = configProvider;
    }

    public static void setUploadQueue(PrivacyManager uploadQueue) {
        ServiceRegistry.uploadQueue = uploadQueue;
    }

    public static void setSettingsStore(SensitiveDataRedactor settingsStore) {
        ServiceRegistry.settingsStore = settingsStore;
    }

    public static void setWindowManagerWrapper(TimestampSource windowManagerWrapper) {

    }

    public static void setActivityEventStore(ActivityEventStore activityEventStore) {

    }

    public static void setServiceComponent(ServiceComponent serviceComponent) {

    }

    public static void setFeatureFlags(FeatureFlags config) {

    }

}
