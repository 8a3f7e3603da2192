/*
 * Builds the ShakeReport for a bug report from caller data, device and SDK info, black-box data,
 * the current screen name and, when activity history is enabled, a log of recent events. The log
 * pulls events from every recorder, sorts them together and keeps only the last 999 after sorting.
 * It then splits them back into one list per event type, so each list keeps the shared order.
 * createReport also stores the finished report in ReportDraft before returning it.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.ShakeInfo;
import com.syvinor.shake.internal.data.ActivityHistoryEvent;
import com.syvinor.shake.internal.data.ConsoleLogEvent;
import com.syvinor.shake.internal.data.Log;
import com.syvinor.shake.internal.data.LogEvent;
import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.data.NotificationEventResource;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.data.SystemEvent;
import com.syvinor.shake.internal.data.TouchEvent;
import com.syvinor.shake.internal.data.ViewControllerHistoryEvent;
import com.syvinor.shake.internal.data.deviceinfo.DeviceInfo;
import com.syvinor.shake.internal.notification.NotificationEventRecorder;
import com.syvinor.shake.internal.service.BlackBoxRecorder;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.internal.utils.StringUtils;
import com.syvinor.shake.report.ShakeReportData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShakeReportFactory {

    private final ShakeController systemEventTracker;
    private final BugReportTracker consoleLogSource;
    private final NetworkRequestRecorder networkRequestRecorder;
    private final ActivityHistoryTracker activityHistoryTracker;
    private final LogEventRecorder logEventRecorder;
    private final TouchEventRecorder touchSource;
    private final NotificationEventRecorder notificationCenter;
    private final ReportDraft reportDraft;
    private final CurrentActivityInfo currentViewProvider;
    private final FeatureFlags settings;
    private final BlackBoxRecorder blackBoxRecorder;
    private final ShakeInfo shakeInfo;
    private final DeviceInfo deviceInfo;

    public ShakeReportFactory(ShakeController systemEventTracker,
                       BugReportTracker consoleLogSource,
                       NetworkRequestRecorder networkRequestRecorder,
                       ActivityHistoryTracker activityHistoryTracker,
                       LogEventRecorder logEventRecorder,
                       TouchEventRecorder touchSource,
                       NotificationEventRecorder notificationCenter,
                       ReportDraft reportDraft,
                       CurrentActivityInfo currentViewProvider,
                       FeatureFlags settings,
                       BlackBoxRecorder blackBoxRecorder,
                       ShakeInfo shakeInfo,
                       DeviceInfo deviceInfo) {
        this.systemEventTracker = systemEventTracker;
        this.consoleLogSource = consoleLogSource;
        this.networkRequestRecorder = networkRequestRecorder;
        this.activityHistoryTracker = activityHistoryTracker;
        this.logEventRecorder = logEventRecorder;
        this.touchSource = touchSource;
        this.notificationCenter = notificationCenter;
        this.reportDraft = reportDraft;
        this.currentViewProvider = currentViewProvider;
        this.settings = settings;
        this.blackBoxRecorder = blackBoxRecorder;
        this.shakeInfo = shakeInfo;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Merges every source into one list; if any step throws, the error is only logged and whatever
     * was gathered so far is returned, possibly unsorted and untrimmed.
     */
    private List<ActivityHistoryEvent> collectActivityHistory() {
        List<ActivityHistoryEvent> activityHistory = new ArrayList<>();

        try {
            SystemEventDispatcher systemEventDispatcher = systemEventTracker.getDispatcher();

            activityHistory.addAll(networkRequestRecorder.getNetworkRequests());
            activityHistory.addAll(systemEventDispatcher.getEvents());
            activityHistory.addAll(activityHistoryTracker.getViewControllerHistory());
            activityHistory.addAll(logEventRecorder.getLogEvents());
            activityHistory.addAll(notificationCenter.getNotificationEvents());
            activityHistory.addAll(consoleLogSource.getConsoleLogs());

            if (settings.isTouchTrackingEnabled()) {
                // collectEvents runs before getEvents, and only when touch tracking is enabled;
                // otherwise touches are left out.
                touchSource.collectEvents();
                activityHistory.addAll(touchSource.getEvents());
            }

            // Uses the events' natural ordering, so every event type must be comparable with the
            // others.
            Collections.sort(activityHistory);

            // Keeps the tail of the sorted list: with 1500 events, subList(1500 - 1000 + 1, 1500)
            // keeps indexes 501 to 1499, which is 999 events. The result is a view backed by the
            // full list.
            if (activityHistory.size() > 999) {
                activityHistory = activityHistory.subList(activityHistory.size() - 1000 + 1, activityHistory.size());
            }

        } catch (Exception exception) {
            Logger.error("Failed to create activity history list.", exception);
        }

        return activityHistory;
    }

    /**
     * Black box, optional log and current view are all set on the built report before it is stored
     * in the draft and returned.
     */
    public ShakeReport createReport(ShakeReportData data) {
        ShakeReport report = new ReportBuilder()
                .withShakeInfo(shakeInfo)
                .withDeviceInfo(deviceInfo)
                .withReportData(data)
                .build();

        report.setBlackBox(blackBoxRecorder.getBlackBox());

        if (settings.isActivityHistoryEnabled()) {
            Log log = buildLog();
            report.setLog(log);
        }

        String currentView = currentViewProvider.getActivityName();
        // A null or empty screen name leaves the report's current view unset.
        if (!StringUtils.isNullOrEmpty(currentView)) {
            report.setCurrentView(currentView);
        }

        reportDraft.setReport(report);

        return report;
    }

    private Log buildLog() {
        // Splits the merged, sorted history into per-type lists; since the walk follows the sorted
        // list, each type keeps that order, and the 999 cap applies to all types together.
        List<ActivityHistoryEvent> activityHistory = collectActivityHistory();

        List<LogEvent> logEvents = new ArrayList<>();
        List<ConsoleLogEvent> consoleLogEvents = new ArrayList<>();
        List<NotificationEventResource> notificationEvents = new ArrayList<>();
        List<NetworkRequest> networkRequests = new ArrayList<>();
        List<SystemEvent> systemEvents = new ArrayList<>();
        List<TouchEvent> touchEvents = new ArrayList<>();
        List<ViewControllerHistoryEvent> viewControllerEvents = new ArrayList<>();

        Log log = new Log();

        for (ActivityHistoryEvent activityHistoryEvent : activityHistory) {
            // Each case casts to the class matching its type tag; a tag with no case is dropped by
            // the default branch.
            switch (activityHistoryEvent.getActivityHistoryEventType()) {
                case NETWORK_REQUEST:
                    networkRequests.add((NetworkRequest) activityHistoryEvent);
                    break;
                case CONSOLE_LOG:
                    consoleLogEvents.add((ConsoleLogEvent) activityHistoryEvent);
                    break;
                case LOG:
                    logEvents.add((LogEvent) activityHistoryEvent);
                    break;
                case TOUCH:
                    touchEvents.add((TouchEvent) activityHistoryEvent);
                    break;
                case VIEW_CONTROLLER_HISTORY:
                    viewControllerEvents.add((ViewControllerHistoryEvent) activityHistoryEvent);
                    break;
                case SYSTEM:
                    systemEvents.add((SystemEvent) activityHistoryEvent);
                    break;
                case NOTIFICATION:
                    notificationEvents.add((NotificationEventResource) activityHistoryEvent);
                    break;
                default:
                    break;
            }
        }

        // If a setter throws, the error is logged and the partly filled log is still returned.
        try {
            log.setLogEvents(logEvents);
            log.setConsoleLogEvents(consoleLogEvents);
            log.setNotificationEvents(notificationEvents);
            log.setNetworkRequests(networkRequests);
            log.setSystemEvents(systemEvents);
            log.setTouchEvents(touchEvents);
            log.setViewControllerHistory(viewControllerEvents);
        } catch (Exception exception) {
            Logger.error("Failed to create log.", exception);
        }

        return log;
    }

}
