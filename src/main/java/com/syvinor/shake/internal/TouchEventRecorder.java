/*
 * Taps arrive through the wrapped window callback, and each ACTION_UP becomes a TouchEvent. The
 * event may be redacted, then it is appended to a shared pending list and also kept as the newest
 * tap. Window callbacks run on the main thread while collectEvents runs elsewhere, so the list is
 * copy-on-write and the newest tap is volatile. The tracking flag and the global redaction setting
 * are read on every tap, so a change takes effect on the next tap without reattaching.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.syvinor.shake.internal.data.TouchEvent;
import com.syvinor.shake.internal.utils.TimestampUtils;
import com.syvinor.shake.internal.view.ViewUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the user's taps: attach wraps an activity window's callback, and every finished tap is
 * kept with the tapped view's name. collectEvents moves the kept taps into the event store.
 */
public class TouchEventRecorder {

    private final ActivityEventStore eventStore;
    private final FeatureFlags settings;
    private final SensitiveDataRedactor redactor;
    /**
     * Written on each tap and drained by collectEvents; copy-on-write lets both threads iterate
     * and modify it without a lock.
     */
    private final List<TouchEvent> pending = new CopyOnWriteArrayList<>();
    /**
     * Holds only the newest tap and keeps it after collectEvents drains pending; it is null until
     * the first recorded tap.
     */
    private volatile TouchEvent lastTouchEvent;

    public TouchEventRecorder(ActivityEventStore eventStore, FeatureFlags settings, SensitiveDataRedactor redactor) {
        this.eventStore = eventStore;
        this.settings = settings;
        this.redactor = redactor;
    }

    /**
     * Wraps the window callback once per window; taps reach the activity as before.
     */
    public void attach(Activity activity) {
        final Window window = activity.getWindow();
        final Window.Callback original = window.getCallback();
        // A missing callback leaves nothing to forward to. A callback that is already a dynamic
        // proxy, including one set by an earlier attach on this window, is left alone, so a tap is
        // not recorded twice.
        if (original == null || Proxy.isProxyClass(original.getClass())) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Only the lift of the finger counts, so a gesture with many move events
                        // is recorded once, and the record is made before the original callback
                        // handles the event.
                        if ("dispatchTouchEvent".equals(method.getName())
                                && ((MotionEvent) args[0]).getActionMasked() == MotionEvent.ACTION_UP) {
                            onTap(window.getDecorView(), (MotionEvent) args[0]);
                        }
                        try {
                            return method.invoke(original, args);
                        } catch (InvocationTargetException e) {
                            // Method.invoke wraps whatever the callback throws; rethrowing the
                            // cause lets the caller see the same exception it would see without
                            // the proxy.
                            throw e.getCause();
                        }
                    }
                }));
    }

    private void onTap(View root, MotionEvent motionEvent) {
        // Checked on every tap, so turning tracking off stops recording while the window stays
        // wrapped.
        if (!settings.isTouchTrackingEnabled()) {
            return;
        }
        // The cast drops the fraction, e.g. a touch at 120.7 is tested as 120.
        View view = findView(root, (int) motionEvent.getX(), (int) motionEvent.getY());
        Pair<TouchEvent.PropertyType, String> property = ViewUtils.getTouchEventProperty(view);
        TouchEvent event = new TouchEvent();
        event.setClassName(view.getClass().getName());
        event.setPropertyType(property.first);
        event.setProperty(property.second);
        event.setTouchType("tap");
        event.setTimestamp(TimestampUtils.getCurrentTimestamp());
        // Redaction runs before the event is kept, so both pending and lastTouchEvent hold only
        // the redacted form.
        if (SdkState.getGlobalReportConfiguration().isSensitiveDataRedactionEnabled()) {
            redactor.redact(event);
        }
        lastTouchEvent = event;
        pending.add(event);
    }

    /**
     * The deepest visible view under the window point.
     */
    private static View findView(View view, int x, int y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first because a later child is drawn over earlier
            // ones; when two overlapping visible children both contain the point, the later one
            // wins and the search goes down into it.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // getGlobalVisibleRect fills this rect and returns false for a child with nothing
                // visible, which also rules that child out.
                Rect bounds = new Rect();
                if (child.getVisibility() == View.VISIBLE && child.getGlobalVisibleRect(bounds) && bounds.contains(x, y)) {
                    return findView(child, x, y);
                }
            }
        }
        // Reached when no child contains the point or the view is not a group, so the result is
        // never null.
        return view;
    }

    public TouchEvent getLastTouchEvent() {
        return lastTouchEvent;
    }

    /**
     * Runs off the main thread, as every store call does.
     */
    public void collectEvents() {
        // Takes a snapshot of the pending taps; clear() would also drop a tap added after the
        // snapshot, while removeAll drops only entries the snapshot contains.
        List<TouchEvent> events = new ArrayList<>(pending);
        pending.removeAll(events);
        for (TouchEvent event : events) {
            eventStore.addTouchEvent(event);
        }
    }

    public List<TouchEvent> getEvents() {
        // Reads the store, not pending, so taps that have not yet been collected are missing from
        // the result.
        return eventStore.getTouchEvents();
    }
}
