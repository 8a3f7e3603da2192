/*
 * Contract for a store of recorded app activity: separate add methods take network requests, log
 * entries, screen-start events, touches, notifications and system events, and a matching getter
 * returns each kind as a list.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.ConsoleLogEvent;
import com.syvinor.shake.internal.data.LogEvent;
import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.data.NotificationEventResource;
import com.syvinor.shake.internal.data.SystemEvent;
import com.syvinor.shake.internal.data.TouchEvent;
import com.syvinor.shake.internal.data.ViewControllerHistoryEvent;

import java.util.List;

public interface ActivityEventStore {

    void addNetworkRequest(NetworkRequest request);

    void addLog(LogEvent logEvent);

    void addViewControllerHistoryEvent(ViewControllerHistoryEvent event);

    void addTouchEvent(TouchEvent touchEvent);

    void addNotificationEvent(NotificationEventResource notificationEventResource);

    void addSystemEvent(SystemEvent systemEvent);

    /**
     * Console logs are handed over as a whole list at once, unlike the other kinds, which are
     * added one event at a time.
     */
    void saveConsoleLogs(List<ConsoleLogEvent> consoleLogEvents);

    List<ConsoleLogEvent> getConsoleLogs();

    void clear();

    List<SystemEvent> getSystemEvents();

    List<NetworkRequest> getNetworkRequests();

    List<LogEvent> getLogEvents();

    List<NotificationEventResource> getNotificationEvents();

    List<TouchEvent> getTouchEvents();

    List<ViewControllerHistoryEvent> getViewControllerHistory();

}
