/*
 * Keeps a weak reference to the current activity and the single ReportBubble shown in it, and
 * hands out ShakeButtonView controls that drive that bubble. Every control created here reads and
 * replaces the holder's two fields, so all controls from one holder share one bubble and one
 * activity. Without an activity reference, canAttach returns false and moveTo does nothing.
 * canAttach creates the bubble that setListener, isAttached and attach then act on.
 */
package com.syvinor.shake.internal;

import android.app.Activity;

import com.syvinor.shake.internal.utils.PrefsUtils;
import com.syvinor.shake.internal.view.ReportBubble;

import java.lang.ref.WeakReference;

public class BubbleHolder {

    private WeakReference<Activity> activityRef;
    private ReportBubble bubble;

    public WeakReference<Activity> getActivityRef() {
        return activityRef;
    }

    public void setActivityRef(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    public ShakeButtonView createBubbleControl() {
        return new ShakeButtonView() {

            @Override
            public void detach() {
                if (activityRef != null && bubble != null) {
                    bubble.detach(activityRef.get());
                }
            }

            @Override
            public boolean canAttach(boolean showReport, boolean showRecording, boolean showScreenshot) {
                if (activityRef != null) {
                    // Each call detaches the previous bubble, if still attached, and builds a
                    // fresh one.
                    if (bubble != null && bubble.isAttached()) {
                        bubble.detach(activityRef.get());
                    }
                    // The new bubble takes the flags as given. The return value reports whether
                    // attaching to the activity actually left it attached.
                    bubble = new ReportBubble(activityRef.get(), showReport, showRecording, showScreenshot);
                    bubble.attach(activityRef.get());
                    return bubble.isAttached();
                }
                return false;
            }

            @Override
            public void setListener(ReportBubble.BubbleListener listener) {
                // A listener set before canAttach has built a bubble is dropped. The bubble that
                // canAttach later builds does not receive it, so call this after canAttach.
                if (bubble != null) {
                    bubble.setListener(listener);
                }
            }

            @Override
            public void moveTo(float xPercent, float yPercent) {
                if (activityRef != null) {
                    // Stores the position under two preference keys as fractions. This method does
                    // not touch the current bubble.
                    PrefsUtils.putFloat(activityRef.get(), "bubble_x_percent", xPercent);
                    PrefsUtils.putFloat(activityRef.get(), "bubble_y_percent", yPercent);
                }
            }

            @Override
            public boolean isAttached() {
                if (activityRef != null && bubble != null) {
                    return bubble.isAttached();
                }
                return false;
            }

            @Override
            public void attach(boolean showReport, boolean showRecording, boolean showScreenshot) {
                bubble.updateButtons(showReport, showRecording, showScreenshot);
            }
        };
    }
}
