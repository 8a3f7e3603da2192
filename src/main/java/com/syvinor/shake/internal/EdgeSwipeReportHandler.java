/*
 * Turns a right-edge swipe into a bug-report trigger, gated by the edge-pan setting. start must
 * run first, because it obtains the TouchInterceptor that every enable and disable path
 * dereferences. onToggle follows the current flag in both directions, while onSwipeIfEnabled can
 * only turn detection on. Detection is not turned on while the shake activity is shown, and a
 * detected swipe marks the report as invoked before starting the recording controller.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.utils.Logger;

/**
 * Handles edge swipes in the same way ShakeInvocation handles shakes, controlled by the edge-pan
 * flag.
 */
public class EdgeSwipeReportHandler implements EdgeSwipeListener.Listener {
    private TouchInterceptor swipeController;

    private final FeatureFlags settings;
    private final CurrentActivityInfo reportSender;
    private final RecordingController screenshotter;
    private final BugReportTracker reportDialog;
    private final ActivityTouchController swipeControllerFactory;

    public EdgeSwipeReportHandler(
        FeatureFlags settings,
        ActivityTouchController swipeControllerFactory,
        CurrentActivityInfo reportSender,
        RecordingController screenshotter,
        BugReportTracker reportDialog
    ) {
        this.settings = settings;
        this.swipeControllerFactory = swipeControllerFactory;
        this.reportSender = reportSender;
        this.screenshotter = screenshotter;
        this.reportDialog = reportDialog;
    }

    private void startSwipeDetection() {
        // Keeps a swipe from starting another report while the shake activity is already on
        // screen.
        if (!reportSender.isShakeActivityShown()) {
            swipeController.enable();
            // The interceptor is enabled before this handler is registered, so swipes are passed
            // on only once it is active.
            swipeController.addListener(this);
        }
    }

    private void stopSwipeDetection() {
        // The listener is cleared before the interceptor is disabled, so no swipe reaches this
        // handler during shutdown.
        swipeController.addListener(null);
        swipeController.disable();
    }

    /**
     * Reacts to right edge pan in {@link EdgeSwipeListener}.
     */
    @Override
    public void onEdgeSwipe() {
        Logger.debug("Right edge pan");
        // The tracker hears about the invocation before the recording controller is started.
        reportDialog.onInvoked();
        screenshotter.invoke();
    }

    public void start() {
        // Until this runs, swipeController is null and any enable, disable or toggle call throws
        // NullPointerException.
        swipeController = swipeControllerFactory.createTouchHandle();
    }

    /**
     * Meant for when the flag changes: it starts detection if the flag is on and stops it
     * otherwise.
     */
    public void onToggle() {
        if (settings.isShakeOnRightEdgePanEnabled()) {
            startSwipeDetection();
        } else {
            stopSwipeDetection();
        }
    }

    /**
     * Unlike onToggle, this never stops detection when the flag is off.
     */
    public void onSwipeIfEnabled() {
        if (settings.isShakeOnRightEdgePanEnabled()) {
            startSwipeDetection();
        }
    }

    public void disable() {
        stopSwipeDetection();
    }
}
