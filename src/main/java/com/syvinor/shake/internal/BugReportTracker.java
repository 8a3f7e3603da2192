package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.ConsoleLogEvent;
import com.syvinor.shake.internal.data.TouchEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Takes what a report needs at the moment it is asked for: the console output of that moment, and
 * the user's last tap.
 */
public class BugReportTracker {

    private final ActivityEventStore eventStore;
    private final FeatureFlags settings;
    private final TouchEventRecorder touchEventRecorder;
    private final ExecutorService executor;

    public BugReportTracker(ActivityEventStore eventStore, FeatureFlags settings, TouchEventRecorder touchEventRecorder,
                            ExecutorService executor) {
        this.eventStore = eventStore;
        this.executor = executor;
        this.settings = settings;
        this.touchEventRecorder = touchEventRecorder;
    }

    public void onInvoked() {
        readConsoleLogs();
    }

    public void onScreenshotInvocation() {
        readConsoleLogs();
    }

    public void prepareReport() {
        readConsoleLogs();
    }

    /**
     * Replaces the stored console output with the current one. Runs on the executor that also
     * builds reports, so a report asked for after an invocation sees the new output.
     */
    private void readConsoleLogs() {
        if (!settings.isConsoleLogsEnabled2()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<ConsoleLogEvent> consoleLogs = new ConsoleLogReader().getConsoleLogs();
                eventStore.clear();
                eventStore.saveConsoleLogs(consoleLogs);
            }
        });
    }

    public TouchEvent getLastTouchEvent() {
        return touchEventRecorder.getLastTouchEvent();
    }

    public List<ConsoleLogEvent> getConsoleLogs() {
        return eventStore.getConsoleLogs();
    }
}
