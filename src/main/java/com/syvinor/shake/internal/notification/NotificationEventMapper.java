/*
 * Turns a NotificationData into a NotificationEventResource stamped with the current time from the
 * injected clock.
 */
package com.syvinor.shake.internal.notification;

import com.syvinor.shake.internal.TimestampSource;
import com.syvinor.shake.internal.data.NotificationEventResource;

public class NotificationEventMapper {
    private final TimestampSource clock;

    public NotificationEventMapper(TimestampSource clock) {
        this.clock = clock;
    }

    /**
     * Only title and description are copied; the notification id is not carried into the resource.
     */
    public NotificationEventResource toResource(NotificationData data) {
        NotificationEventResource resource = new NotificationEventResource();
        resource.setTimestamp(clock.getTimestamp());
        resource.setTitle(data.getTitle());
        resource.setDescription(data.getDescription());

        return resource;
    }
}
