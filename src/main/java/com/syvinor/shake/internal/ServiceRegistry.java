/*
 * Process-wide static holder through which SDK components find one another. Each setter stores a
 * reference in a static field, replacing any earlier one, and each getter returns that reference,
 * or null until its setter has run. The fields have no locking or volatile. Several field and
 * accessor names differ from the stored type; each getter and setter pair uses its field's name as
 * it stands.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.service.BlackBoxRecorder;
import com.syvinor.shake.internal.notification.NotificationEventRecorder;

public class ServiceRegistry {

    private static AppService appService;
    private static SensorRegistrar apiClient;
    /**
     * Holds a ShakeController, the type ForegroundTracker forwards activity starts and stops to;
     * SystemEventTracker is one implementation.
     */
    private static ShakeController systemEventTracker;
    private static BugReportTracker bugReportTracker;
    private static ActivityHistoryTracker reportSender;
    private static NotificationEventRecorder notificationCenter;
    private static ReportDraft reportDraft;
    private static BlackBoxRecorder deviceInfoService;
    private static LogEventRecorder logEventRecorder;
    /**
     * Storing the tracker here does not start it listening; that happens only through its register
     * method.
     */
    private static ForegroundTracker foregroundTracker;
    private static AttachmentFilter attachmentFilter;
    /**
     * AppService.registerApp calls retryPendingUploads on this after registering and clearReports
     * after a 404, so it must be set before a registration response arrives.
     */
    private static ReportManager reportManager;
    private static NetworkRequestRecorder sessionStore;
    private static LogWriter configProvider;
    private static PrivacyManager uploadQueue;
    private static SensitiveDataRedactor settingsStore;
    /**
     * Holds the ActivityLifecycleRouter that ForegroundTracker notifies of pause, resume, start
     * and the foreground and background transitions.
     */
    private static ActivityLifecycleRouter registrar;

    /**
     * Returns null until setAppService has run; no instance is created on demand.
     */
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

    public static LogEventRecorder getLogEventRecorder() {
        return logEventRecorder;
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
     * Read from AppService's network callbacks on the main thread, so a null here makes those
     * callbacks throw.
     */
    public static ReportManager getReportManager() {
        return reportManager;
    }

    public static SensitiveDataRedactor getSettingsStore() {
        return settingsStore;
    }

    public static ShakeController getSystemEventTracker() {
        return systemEventTracker;
    }

    public static ReportDraft getReportDraft() {
        return reportDraft;
    }

    public static ActivityLifecycleRouter getRegistrar() {
        return registrar;
    }

    public static AttachmentFilter getAttachmentFilter() {
        return attachmentFilter;
    }

    public static BugReportTracker getBugReportTracker() {
        return bugReportTracker;
    }

    public static ActivityHistoryTracker getReportSender() {
        return reportSender;
    }

    /**
     * Replaces any earlier instance; holders of the old one keep using it.
     */
    public static void setAppService(AppService appService) {
        ServiceRegistry.appService = appService;
    }

    public static void setReportManager(ReportManager reportManager) {
        ServiceRegistry.reportManager = reportManager;
    }

    public static void setApiClient(SensorRegistrar apiClient) {
        ServiceRegistry.apiClient = apiClient;
    }

    public static void setSystemEventTracker(ShakeController systemEventTracker) {
        ServiceRegistry.systemEventTracker = systemEventTracker;
    }

    public static void setBugReportTracker(BugReportTracker bugReportTracker) {
        ServiceRegistry.bugReportTracker = bugReportTracker;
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

    public static void setReportDraft(ReportDraft reportDraft) {
        ServiceRegistry.reportDraft = reportDraft;
    }

    public static void setDeviceInfoService(BlackBoxRecorder deviceInfoService) {
        ServiceRegistry.deviceInfoService = deviceInfoService;
    }

    public static void setLogEventRecorder(LogEventRecorder logEventRecorder) {
        ServiceRegistry.logEventRecorder = logEventRecorder;
    }

    public static void setForegroundTracker(ForegroundTracker foregroundTracker) {
        ServiceRegistry.foregroundTracker = foregroundTracker;
    }

    public static void setAttachmentFilter(AttachmentFilter attachmentFilter) {
        ServiceRegistry.attachmentFilter = attachmentFilter;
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
