/*
 * Records each start of an app activity as a screen-history event and hands it to the shared event
 * store. start() must run before anything is recorded: it registers a lifecycle callback on the
 * application from SdkState. Each onActivityStarted then passes the feature flag and an
 * SDK-package filter, and the event is built on the calling thread and stored on a pool thread.
 * getViewControllerHistory reads straight from the same store.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.app.Application;

import com.syvinor.shake.internal.data.ViewControllerHistoryEvent;
import com.syvinor.shake.internal.utils.ActivityLifecycleAdapter;
import com.syvinor.shake.internal.utils.TimestampUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityHistoryTracker {

    private final ActivityEventStore eventStore;
    private final ExecutorService executor;
    private final FeatureFlags settings;

    private ActivityLifecycleAdapter lifecycleCallbacks;

    public ActivityHistoryTracker(ActivityEventStore eventStore, FeatureFlags settings) {
        this.eventStore = eventStore;
        this.settings = settings;

        // A cached pool starts threads on demand, so the lifecycle callback never waits for the
        // store write, and two writes may run at the same time in either order.
        executor = Executors.newCachedThreadPool();
    }

    public List<ViewControllerHistoryEvent> getViewControllerHistory() {
        return eventStore.getViewControllerHistory();
    }

    public void start() {
        Application application = SdkState.getApplication();
        registerCallbacks(application);
    }

    private void registerCallbacks(Application application) {
        ActivityLifecycleAdapter lifecycleCallbacks = new ActivityLifecycleAdapter() {

            @Override
            public void onActivityStarted(final Activity activity) {
                recordActivityStart(activity);
            }

        };

        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // Kept so getLifecycleCallbacks can return the registered instance; calling start() again
        // registers a second callback and replaces this field.
        this.lifecycleCallbacks = lifecycleCallbacks;
    }

    private void recordActivityStart(final Activity activity) {
        if (!settings.isActivityHistoryEnabled()) {
            return;
        }

        String className = activity.getComponentName().getClassName();
        // don't log calls of SDK activities
        if (className.startsWith("com.syvinor.shake")) {
            return;
        }

        // Keeps only the simple class name: "com.example.MainActivity" splits on the literal dot
        // into three parts, and the last, "MainActivity", is stored.
        String[] split = className.split("[.]");
        String activityName = split[split.length - 1];

        final ViewControllerHistoryEvent event = new ViewControllerHistoryEvent();
        event.setViewController(activityName);
        event.setMethod("onStart");
        // The timestamp is taken here on the callback thread, so it reflects the start time and
        // not when the pool runs the task.
        event.setTimestamp(TimestampUtils.getCurrentTimestamp());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                eventStore.addViewControllerHistoryEvent(event);
            }
        });
    }

    public ActivityLifecycleAdapter getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

}
