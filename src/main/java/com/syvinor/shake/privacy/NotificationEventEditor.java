/*
 * Holds one NotificationData for a filter; release() returns the exact reference given to the
 * constructor, with no copy or change in between.
 */
package com.syvinor.shake.privacy;

import com.syvinor.shake.internal.notification.NotificationData;

/**
 * Hands a recorded notification to a NotificationEventsFilter.
 */
public class NotificationEventEditor {

    private final NotificationData notification;

    public NotificationEventEditor(NotificationData notification) {
        this.notification = notification;
    }

    public NotificationData release() {
        return notification;
    }
}
