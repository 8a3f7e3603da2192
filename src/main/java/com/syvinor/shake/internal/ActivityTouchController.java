/*
 * Attaches one shared edge-swipe touch listener to the decor view of the activity last set, and
 * hands out TouchInterceptor handles that switch it on and off. The handles read activityRef each
 * time they are called, so setActivity must come before enable or disable for either to do
 * anything.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public class ActivityTouchController {

    private final EdgeSwipeListener touchListener;

    private WeakReference<Activity> activityRef;

    public ActivityTouchController(Context context) {
        touchListener = new EdgeSwipeListener(context);
    }

    public void setActivity(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    public TouchInterceptor createTouchHandle() {
        return new TouchInterceptor() {

            @Override
            public void disable() {
                if (activityRef != null) {
                    activityRef.get().getWindow().getDecorView().setOnTouchListener(null);
                }
            }

            @Override
            public void enable() {
                if (activityRef != null) {
                    activityRef.get().getWindow().getDecorView().setOnTouchListener(touchListener);
                }
            }

            @Override
            public void addListener(EdgeSwipeListener.Listener listener) {
                // Every handle works on the same touchListener, so a listener set through any
                // handle applies to all of them.
                touchListener.setListener(listener);
            }

        };
    }

}
