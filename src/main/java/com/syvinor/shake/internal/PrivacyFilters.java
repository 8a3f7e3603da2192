/*
 * Mutable holder for the optional notification and network request filters; each stays null until
 * set, and each getter returns whatever was last set.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.privacy.NetworkRequestsFilter;
import com.syvinor.shake.privacy.NotificationEventsFilter;

public class PrivacyFilters {

    private NotificationEventsFilter notificationFilter;
    private NetworkRequestsFilter networkFilter;

    public void setNotificationFilter(NotificationEventsFilter notificationFilter) {
        this.notificationFilter = notificationFilter;
    }

    public NotificationEventsFilter getNotificationFilter() {
        return notificationFilter;
    }

    public NetworkRequestsFilter getNetworkFilter() {
        return networkFilter;
    }

    public void setNetworkFilter(NetworkRequestsFilter networkFilter) {
        this.networkFilter = networkFilter;
    }

}
