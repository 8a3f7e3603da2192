/*
 * Decides whether the floating shake button is shown and reacts to its clicks. updateButton,
 * showIfEnabled and refreshButton read three switches from FeatureFlags and pass them to
 * attachButton. attachButton gets the view from the BubbleHolder when needed and attaches it
 * unless the shake screen is showing. updateButton also removes the view when all three switches
 * are off. Clicks start or stop screen recording or open the report, changing SdkState flags along
 * the way. The single view instance lives in buttonView until detachButton drops it.
 */
package com.syvinor.shake.internal;

import android.content.Context;

import com.syvinor.shake.internal.service.ScreenRecordingService;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.internal.utils.ServiceUtils;
import com.syvinor.shake.internal.view.ReportBubble;

public class ShakeButtonPresenter implements ReportBubble.BubbleListener {
    private final FeatureFlags settings;
    private final BugReportTracker screenRecorder;
    private final CurrentActivityInfo permissions;
    private final BubbleHolder buttonFactory;
    private final RecordingController recordingController;
    /**
     * Null until first needed and again after a detach; getOrCreateButton then builds a new one
     * from the factory.
     */
    private ShakeButtonView buttonView;

    public ShakeButtonPresenter(
            FeatureFlags settings,
            BugReportTracker screenRecorder,
            BubbleHolder buttonFactory,
            CurrentActivityInfo permissions,
            RecordingController recordingController
    ) {
        this.settings = settings;
        this.screenRecorder = screenRecorder;
        this.buttonFactory = buttonFactory;
        this.permissions = permissions;
        this.recordingController = recordingController;
    }

    private void detachButton() {
        if (buttonView != null) {
            buttonView.detach();
            // Clearing the field makes the next attach build a fresh view.
            buttonView = null;
        }
    }

    private ShakeButtonView getOrCreateButton() {
        if (buttonView == null) {
            buttonView = buttonFactory.createBubbleControl();
        }
        return buttonView;
    }

    @Override
    public void onRecordingClick() {
        Context activity = buttonFactory.getActivityRef().get();
        // Whether the screen recording service is running decides which way the toggle goes, not
        // any flag held here.
        boolean isRecording = ServiceUtils.isServiceRunning(activity, ScreenRecordingService.class);

        // Example: with no recording running, the video flag is turned on and recording starts for
        // the held activity; with one running, the report is prepared first, then recording stops
        // and the flag is cleared.
        if (!isRecording) {
            SdkState.setVideoEnabled(true);
            ServiceRegistry.getRegistrar().startRecording(buttonFactory.getActivityRef());
        } else {
            screenRecorder.prepareReport();
            recordingController.stopRecording(null, false);
            SdkState.setVideoEnabled(false);
        }
    }

    @Override
    public void onReportClick() {
        Logger.info("Bubble pressed");
        screenRecorder.prepareReport();
        recordingController.openReport();
        // In FeatureFlagsImpl this flag feeds isNetworkLogEnabled, which is one of the three
        // button switches.
        SdkState.setShakeToReport(false);
    }

    /**
     * Acts only when a button already exists. The listener is cleared first and attachButton sets
     * it again, on the not-attached path only if canAttach allows.
     */
    public void refreshButton() {
        if (buttonView != null) {
            buttonView.setListener(null);
            attachButton(
                    settings.isFloatingReportButtonEnabled(),
                    settings.isRecordingEnabled(),
                    settings.isNetworkLogEnabled());
        }

    }

    public void updateButton() {
        boolean floatingReportButtonEnabled = settings.isFloatingReportButtonEnabled();
        boolean recordingButtonEnabled = settings.isRecordingEnabled();
        boolean shakeToReportEnabled = settings.isNetworkLogEnabled();

        // With all three switches off the view is detached and dropped, whereas showIfEnabled
        // leaves an existing button as it is.
        if (!floatingReportButtonEnabled && !recordingButtonEnabled && !shakeToReportEnabled) {
            detachButton();
            return;
        }

        attachButton(
                floatingReportButtonEnabled,
                recordingButtonEnabled,
                shakeToReportEnabled);
    }

    public void showIfEnabled() {
        boolean floatingReportButtonEnabled = settings.isFloatingReportButtonEnabled();
        boolean recordingButtonEnabled = settings.isRecordingEnabled();
        boolean shakeToReportEnabled = settings.isNetworkLogEnabled();

        if (!floatingReportButtonEnabled && !recordingButtonEnabled && !shakeToReportEnabled) {
            return;
        }

        attachButton(
                floatingReportButtonEnabled,
                recordingButtonEnabled,
                shakeToReportEnabled);
    }

    public void hideButton() {
        detachButton();
    }

    @Override
    public void onPositionChanged(float x, float y) {
        // Assumes a button exists, since buttonView is used without a null check.
        buttonView.moveTo(x, y);
    }


    /**
     * Does nothing while the shake screen is shown. A button that is not attached is built and
     * attached by canAttach, and gets its listener registered only if that succeeds. A button that
     * is already attached gets its listener again and attach updates what it shows.
     */
    private void attachButton(final boolean showReport, final boolean showRecording, boolean showScreenshot) {
        if (!permissions.isShakeActivityShown()) {
            try {
                final ShakeButtonView button = getOrCreateButton();
                if (!button.isAttached()) {
                    if (button.canAttach(showReport, showRecording, showScreenshot)) {
                        button.setListener(this);
                    }
                    return;
                }
                button.setListener(this);
                button.attach(showReport, showRecording, showScreenshot);
            } catch (IllegalStateException e) {
                Logger.error("Failed attaching shake button", e);
            }
        }
    }

}
