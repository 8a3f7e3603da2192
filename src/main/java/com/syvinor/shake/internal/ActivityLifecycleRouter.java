/*
 * Receives activity lifecycle and foreground changes and fans them out to the parts that act on
 * the screen. On resume it hands one weak reference to the resumed activity to each of those
 * parts, then lets each invocation method start if its setting allows; on pause it stops shake
 * detection, edge swipes and the button. Foreground changes only start and stop screenshot
 * observation. refresh reapplies the settings without any lifecycle event.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.content.Intent;

import com.syvinor.shake.presentation.ShakeActivity;

import java.lang.ref.WeakReference;

/**
 * Hands the activity in front to every part that works on it, and turns the invocation methods
 * on and off as the activity and the settings change.
 */
public class ActivityLifecycleRouter {

    /**
     * Every part is supplied by the constructor and held for the router's life; none is ever
     * replaced.
     */
    private final ShakeActivityLauncher launcher;
    private final ActivityTouchController touchController;
    private final ScreenshotController screenshotController;
    private final ShakeInvocation shakeInvocation;
    private final EdgeSwipeReportHandler edgeSwipeHandler;
    private final ScreenshotInvocation screenshotInvocation;
    private final TouchEventRecorder touchEventRecorder;
    private final BubbleHolder bubbleHolder;
    private final ShakeButtonPresenter buttonPresenter;
    private final FeedbackFlowController flowController;

    public ActivityLifecycleRouter(ShakeActivityLauncher launcher,
                            ActivityTouchController touchController,
                            ScreenshotController screenshotController,
                            ShakeInvocation shakeInvocation,
                            EdgeSwipeReportHandler edgeSwipeHandler,
                            ScreenshotInvocation screenshotInvocation,
                            TouchEventRecorder touchEventRecorder,
                            BubbleHolder bubbleHolder,
                            ShakeButtonPresenter buttonPresenter,
                            FeedbackFlowController flowController) {
        this.launcher = launcher;
        this.touchController = touchController;
        this.screenshotController = screenshotController;
        this.shakeInvocation = shakeInvocation;
        this.edgeSwipeHandler = edgeSwipeHandler;
        this.screenshotInvocation = screenshotInvocation;
        this.touchEventRecorder = touchEventRecorder;
        this.bubbleHolder = bubbleHolder;
        this.buttonPresenter = buttonPresenter;
        this.flowController = flowController;
    }

    public void activityStarted(Activity activity) {
        // Only the launcher learns of a started activity; the other parts wait for resume.
        launcher.setActivityRef(new WeakReference<>(activity));
    }

    public void activityResumed(Activity activity) {
        // One weak reference is shared by all the parts, so none of them keeps the activity alive
        // after it is destroyed.
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        launcher.setActivityRef(activityRef);
        touchController.setActivity(activityRef);
        screenshotController.setActivity(activityRef);
        // touchEventRecorder and flowController receive the activity itself rather than the
        // reference.
        touchEventRecorder.attach(activity);
        bubbleHolder.setActivityRef(activityRef);
        flowController.onActivityResumed(activity);

        // The references are set before the invocation methods start, so a shake or swipe that
        // fires at once finds the new activity.
        shakeInvocation.startIfEnabled();
        edgeSwipeHandler.onSwipeIfEnabled();
        screenshotInvocation.startObservingIfEnabled();
        buttonPresenter.showIfEnabled();
    }

    public void activityPaused(Activity activity) {
        // Pause undoes resume for shake, edge swipe and the button. Screenshot observation keeps
        // running until the app goes to the background.
        shakeInvocation.stop();
        edgeSwipeHandler.disable();
        buttonPresenter.hideButton();
        flowController.onActivityPaused(activity);
    }

    public void appEnteredForeground(Activity activity) {
        screenshotInvocation.startObservingIfEnabled();
    }

    public void appEnteredBackground(Activity activity) {
        screenshotInvocation.stopObserving();
    }

    /**
     * Applies changed settings to the activity in front.
     */
    public void refresh() {
        // Calls the same four invocation parts that resume starts, so a changed setting takes
        // effect without waiting for a lifecycle event.
        shakeInvocation.applyShakeSetting();
        edgeSwipeHandler.onToggle();
        screenshotInvocation.applyScreenshotSetting();
        buttonPresenter.updateButton();
    }

    /**
     * The report screen asks the user to allow the screen capture, then starts the recording.
     */
    public void startRecording(WeakReference<Activity> activityRef) {
        // The reference may already be cleared; then nothing is launched.
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.startActivity(new Intent(activity, ShakeActivity.class)
                    .putExtra(ShakeActivity.KEY_START_RECORDING, true));
        }
    }
}
