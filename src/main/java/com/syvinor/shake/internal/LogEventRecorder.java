/*
 * Records app log messages as LogEvents in the shared activity event store, doing the store write
 * on the supplied executor so callers don't wait on it; reads go straight to the store.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.LogLevel;
import com.syvinor.shake.internal.data.LogEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class LogEventRecorder {

    private final ActivityEventStore eventStore;
    private final TimestampSource clock;
    private final FeatureFlags settings;
    private final ExecutorService executor;

    public LogEventRecorder(
            ActivityEventStore eventStore,
            TimestampSource clock,
            FeatureFlags settings,
            ExecutorService executor
    ) {
        this.eventStore = eventStore;
        this.clock = clock;
        this.executor = executor;
        this.settings = settings;
    }

    public List<LogEvent> getLogEvents() {
        return eventStore.getLogEvents();
    }

    public void recordLog(LogLevel level, String message) {
        // The switch is checked on the calling thread, so a message sent while activity history is
        // off is dropped, not queued.
        if (!settings.isActivityHistoryEnabled()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogEvent log = new LogEvent();
                log.setLevel(levelName(level));
                log.setMessage(message);
                // The timestamp is taken when the task runs on the executor, which can be later
                // than the recordLog call.
                log.setTimestamp(currentTimestamp());
                eventStore.addLog(log);
            }
        });
    }

    private String levelName(LogLevel level) {
        return level.toString().toUpperCase();
    }

    private String currentTimestamp() {
        return clock.getTimestamp();
    }

}
