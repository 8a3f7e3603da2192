/*
 * Serializable container for the event lists a report carries, mapped to JSON keys through Gson
 * annotations. Each list is exposed through a plain getter and setter that store and return the
 * caller's list by reference. Only addTouchEvent appends to a list, and it needs that list to have
 * been set first.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Log implements Serializable {

    @Expose
    @SerializedName("console_log_events")
    private List<ConsoleLogEvent> consoleLogEvents;

    @Expose
    @SerializedName("custom_log_events")
    private List<LogEvent> logEvents;

    @Expose
    @SerializedName("network_requests")
    private List<NetworkRequest> networkRequests;

    @Expose
    @SerializedName("system_events")
    private List<SystemEvent> systemEvents;

    @Expose
    @SerializedName("user_taps")
    private List<TouchEvent> touchEvents;

    @Expose
    @SerializedName("notification_events")
    private List<NotificationEventResource> notificationEvents;

    @Expose
    @SerializedName("view_controller_history")
    private List<ViewControllerHistoryEvent> viewControllerHistory;

    /**
     * touchEvents has no initializer, so setTouchEvents must supply a list before this is called.
     */
    public void addTouchEvent(TouchEvent touchEvent) {
        touchEvents.add(touchEvent);
    }

    public List<ConsoleLogEvent> getConsoleLogEvents() {
        return consoleLogEvents;
    }

    public List<com.syvinor.shake.internal.data.LogEvent> getLogEvents() {
        return logEvents;
    }

    public List<NetworkRequest> getNetworkRequests() {
        return networkRequests;
    }

    public List<NotificationEventResource> getNotificationEvents() {
        return notificationEvents;
    }

    public List<SystemEvent> getSystemEvents() {
        return systemEvents;
    }

    /**
     * The stored list itself is returned, so changes made through it show up in the serialized
     * output.
     */
    public List<TouchEvent> getTouchEvents() {
        return touchEvents;
    }

    public List<ViewControllerHistoryEvent> getViewControllerHistory() {
        return viewControllerHistory;
    }

    public void setConsoleLogEvents(List<ConsoleLogEvent> consoleLogEvents) {
        this.consoleLogEvents = consoleLogEvents;
    }

    public void setLogEvents(List<LogEvent> logEvents) {
        this.logEvents = logEvents;
    }

    public void setNetworkRequests(List<NetworkRequest> networkRequests) {
        this.networkRequests = networkRequests;
    }

    public void setNotificationEvents(List<NotificationEventResource> notificationEvents) {
        this.notificationEvents = notificationEvents;
    }

    public void setSystemEvents(List<SystemEvent> systemEvents) {
        this.systemEvents = systemEvents;
    }

    public void setTouchEvents(List<TouchEvent> touchEvents) {
        this.touchEvents = touchEvents;
    }

    public void setViewControllerHistory(List<ViewControllerHistoryEvent> viewControllerHistory) {
        this.viewControllerHistory = viewControllerHistory;
    }

}
