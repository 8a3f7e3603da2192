package com.syvinor.shake.privacy;

/**
 * Looks at each recorded notification before it is stored; returning null drops it.
 */
public interface NotificationEventsFilter {
    NotificationEventEditor filter(NotificationEventEditor notification);
}
