/*
 * Records notification events when the feature flag allows it. Each notification first goes
 * through the privacy filter, and the filter can drop it. If redaction is enabled, it is redacted
 * on the calling thread. It is then mapped and stored on the executor. Reads go straight to the
 * shared ActivityEventStore.
 */
package com.syvinor.shake.internal.notification;

import com.syvinor.shake.internal.ActivityEventStore;
import com.syvinor.shake.internal.FeatureFlags;
import com.syvinor.shake.internal.PrivacyManager;
import com.syvinor.shake.internal.SdkState;
import com.syvinor.shake.internal.ServiceRegistry;
import com.syvinor.shake.internal.TimestampSource;
import com.syvinor.shake.internal.data.NotificationEventResource;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class NotificationEventRecorder {

    private final ActivityEventStore store;

    private final TimestampSource clock;

    private final FeatureFlags config;

    private final PrivacyManager sanitizer;

    private final ExecutorService executor;

    private final NotificationEventMapper mapper;

    public NotificationEventRecorder(
            ActivityEventStore store,
            TimestampSource clock,
            FeatureFlags config,
            PrivacyManager sanitizer,
            ExecutorService executor,
            NotificationEventMapper mapper
    ) {
        this.store = store;
        this.clock = clock;
        this.config = config;
        this.sanitizer = sanitizer;
        this.executor = executor;
        this.mapper = mapper;
    }

    public void record(NotificationData notification) {
        // With the feature disabled nothing is filtered, queued or stored.
        if (!config.isNotificationEventsEnabled()) return;

        // A null result means the privacy filter rejected the notification and it is dropped.
        final NotificationData sanitized = sanitizer.filterNotificationEvent(notification);

        if (sanitized != null) {
            // Redaction runs synchronously, before hand-off, so the background task only ever sees
            // redacted text.
            if (SdkState.getGlobalReportConfiguration().isSensitiveDataRedactionEnabled()) {
                ServiceRegistry.getSettingsStore().redact(sanitized);
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    NotificationEventResource event = mapper.toResource(sanitized);
                    // The mapper already set a timestamp from the same clock; this call replaces
                    // it with the time the task actually runs.
                    event.setTimestamp(currentTimestamp());

                    store.addNotificationEvent(event);
                }
            });
        }
    }

    /**
     * Events still waiting on the executor are not yet in the store and are missing from this
     * list.
     */
    public List<NotificationEventResource> getNotificationEvents() {
        return store.getNotificationEvents();
    }

    private String currentTimestamp() {
        return clock.getTimestamp();
    }

}
