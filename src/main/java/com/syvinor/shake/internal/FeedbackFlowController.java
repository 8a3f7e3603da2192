/*
 * Drives the feedback flow around activity resume and pause. It passes the current activity to its
 * callbacks, shows a success sheet when the draft's include-screenshot flag is set, shows a
 * one-time usage prompt, and turns SdkState's feedback flag on while an SDK screen is resumed.
 * setCallbacks must run before either lifecycle method, because both call callbacks without a null
 * check. Shared state lives in ReportDraft (the include-screenshot flag and current report) and
 * SdkState (reporting, feedback, video and shake-to-report flags). dismissFeedbackDialog is the
 * gate: when reporting is inactive it clears the flag, closes the success sheet and tells callers
 * to stop.
 */
package com.syvinor.shake.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import com.syvinor.shake.R;
import com.syvinor.shake.Shake;
import com.syvinor.shake.internal.data.FeedbackType;
import com.syvinor.shake.internal.data.LocalBranding;
import com.syvinor.shake.internal.utils.PermissionUtils;
import com.syvinor.shake.internal.utils.NetworkUtils;
import com.syvinor.shake.internal.utils.PrefsUtils;
import com.syvinor.shake.internal.utils.ServiceUtils;
import com.syvinor.shake.internal.view.ShakeBottomSheetDialog;
import com.syvinor.shake.internal.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeedbackFlowController {

    /**
     * Null until setCallbacks is called.
     */
    private FeedbackFlowCallbacks callbacks;

    private final ShakeActivityLauncher activityProvider;
    private final ReportDraft reportState;

    /**
     * Last success sheet shown, kept so dismissFeedbackDialog can close it once reporting stops.
     */
    private ShakeBottomSheetDialog feedbackDialog;

    public interface FeedbackFlowCallbacks {

        void setActivity(WeakReference<Activity> activityRef);

        void onDismissed();

        void onPrompt();

        void onResume();

    }

    public FeedbackFlowController(ReportDraft reportState,
                           ShakeActivityLauncher activityProvider) {
        this.reportState = reportState;
        this.activityProvider = activityProvider;
    }

    public void setCallbacks(FeedbackFlowCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void onActivityResumed(Activity activity) {
        // Wrapped weakly, so holding it does not by itself keep the activity from being garbage
        // collected.
        callbacks.setActivity(new WeakReference<>(activity));

        // The flag is cleared right after the sheet is shown, so a single flagged report shows the
        // sheet once.
        if (reportState.isIncludeScreenshot()) {
            showSuccessDialog();
            reportState.setIncludeScreenshot(false);
        }

        // On an app screen the prompt callback fires only when neither video nor shake-to-report
        // is on; on an SDK screen feedback is turned on instead, and onActivityPaused turns it off
        // again.
        if (!ServiceUtils.isShakeActivity(activity)) {
            if (!SdkState.isVideoEnabled() && !SdkState.isShakeToReport()) {
                callbacks.onPrompt();
            }
        } else {
            if (!SdkState.isFeedbackEnabled()) {
                SdkState.setFeedbackEnabled(true);
            }
        }

        // When reporting is inactive the method stops here, so onDismissed is reached only while
        // reporting is active.
        if (dismissFeedbackDialog()) {
            return;
        }

        callbacks.onDismissed();
    }

    public void showUsagePrompt(final Activity activity) {
        // Neither the permission request nor the prompt happens while reporting is inactive.
        if (dismissFeedbackDialog()) {
            return;
        }

        // When screenshot invocation is configured, external storage write access is requested if
        // not yet granted; the prompt below does not wait for the answer.
        if (Shake.getReportConfiguration().isInvokeShakeOnScreenshot()) {
            if (!PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        // Shown only while the "is_prompt_shown" preference is unset, annotation is enabled and at
        // least one invocation method is configured; the preference is set right after showing, so
        // the prompt appears once.
        if (SdkState.isAnnotationEnabled() && !PrefsUtils.getBoolean(activity, "is_prompt_shown") &&
                (Shake.getReportConfiguration().isInvokeShakeOnShakeDeviceEvent() ||
                        Shake.getReportConfiguration().isShowFloatingReportButton() ||
                        Shake.getReportConfiguration().isInvokeShakeOnScreenshot() ||
                        Shake.getReportConfiguration().isInvokeShakeOnRightEdgePan())) {

            StringBuilder features = new StringBuilder();
            ArrayList<String> displayFeatures = new ArrayList<>();

            if (Shake.getReportConfiguration().isInvokeShakeOnShakeDeviceEvent()) {
                displayFeatures.add("shake your device");
            }

            if (Shake.getReportConfiguration().isShowFloatingReportButton()) {
                displayFeatures.add("tap the floating button");
            }

            if (Shake.getReportConfiguration().isInvokeShakeOnScreenshot()) {
                displayFeatures.add("take a screenshot");
            }

            if (Shake.getReportConfiguration().isInvokeShakeOnRightEdgePan()) {
                displayFeatures.add("swipe from the right edge of your screen");
            }

            // Joins the phrases with commas and an "or" before the last: one item gives just the
            // phrase, two give "shake your device or take a screenshot", three give "a, b or c".
            for (int i = 0; i < displayFeatures.size(); i++) {
                if (i > 0 && i != displayFeatures.size() - 1) {
                    features.append(", ");
                } else if (i > 0 && i == displayFeatures.size() - 1) {
                    features.append(" or ");
                }
                features.append(displayFeatures.get(i));
            }

            new ShakeBottomSheetDialog.Builder(activity)
                    .setIconResource(R.drawable.shake_sdk_ic_sending_feedback_icon)
                    .setTitle(activity.getResources().getString(R.string.shake_sdk_usage_prompt_dialog_title))
                    .setMessage(activity.getResources().getString(R.string.shake_sdk_usage_prompt_dialog_message, features.toString()))
                    .setPositiveButton(activity.getResources().getString(R.string.shake_sdk_usage_prompt_dialog_button_label), null)
                    .setOrientation(ShakeBottomSheetDialog.Orientation.VERTICAL)
                    .show();
            PrefsUtils.putBoolean(activity, "is_prompt_shown", true);
        }
    }

    public void onActivityPaused(Activity activity) {
        // Leaving an SDK screen turns feedback off, undoing what onActivityResumed turned on.
        if (ServiceUtils.isShakeActivity(activity)) {
            if (SdkState.isFeedbackEnabled()) {
                SdkState.setFeedbackEnabled(false);
            }
        }

        callbacks.onResume();
        // Drops the paused activity, then closes the success sheet if reporting has stopped.
        callbacks.setActivity(null);
        dismissFeedbackDialog();
    }

    private boolean dismissFeedbackDialog() {
        // Returns true, telling callers to stop, when reporting is inactive, after resetting the
        // screenshot flag and closing the sheet if it is showing; returns false with no side
        // effects while reporting is active.
        if (!SdkState.isReportingActive()) {
            reportState.setIncludeScreenshot(false);
            if (feedbackDialog != null && feedbackDialog.isShowing()) {
                feedbackDialog.dismiss();
            }
            return true;
        }

        return false;
    }

    private void showSuccessDialog() {
        // Reads the launcher's current activity; the sheet below is built on that same reference.
        Context context = activityProvider.getActivityRef().get();

        String feedbackTypeString = "feedback";
        // Uses the upload message of the FeedbackType whose value equals the report's type; if the
        // type is null or matches none, the word "feedback" is kept.
        for (FeedbackType feedbackType : FeedbackType.values()) {
            if (reportState.getReport().getFeedbackType() != null
                    && reportState.getReport().getFeedbackType().equals(feedbackType.getValue())) {
                feedbackTypeString = feedbackType.getUploadMessage();
                break;
            }
        }

        // AnimatedVectorDrawable exists only from Lollipop on, so older devices get the static
        // check icon.
        int checkCircleIconRes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.drawable.shake_sdk_ic_check_circle_animated : R.drawable.shake_sdk_ic_check_circle;
        LocalBranding branding = SdkState.getBranding();
        // The tint comes from the branding's highlighted text color when branding is loaded,
        // otherwise from the SDK link color resource.
        Drawable tintedIcon = ViewUtils.getTintedDrawable(context,
                checkCircleIconRes,
                branding != null ? Color.parseColor(branding.getHighlightedTextColor()) : context.getResources().getColor(R.color.shake_sdk_text_color_link));

        String title = context.getResources().getString(R.string.shake_sdk_bug_reported_successfully_done);
        String message = context.getResources().getString(R.string.shake_sdk_bug_reported_successfully_message, feedbackTypeString);

        // Without a network connection the title and message switch to the saved variants.
        if (!NetworkUtils.isConnected(context)) {
            title = context.getResources().getString(R.string.shake_sdk_bug_saved_title);
            message = context.getResources().getString(R.string.shake_sdk_bug_saved_message);
        }

        feedbackDialog = new ShakeBottomSheetDialog.Builder(activityProvider.getActivityRef().get())
                .setTitle(title)
                .setMessage(message)
                .setIcon(tintedIcon)
                .setAutoDismiss(true)
                .setAutoDismissDelay(2000)
                .show();

        ImageView iconImageView = feedbackDialog.findViewById(R.id.icon);
        // The animation starts only when the icon view really holds an AnimatedVectorDrawable, so
        // the static icon on older devices is left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && iconImageView.getDrawable() instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable drawable = ((AnimatedVectorDrawable) iconImageView.getDrawable());
            drawable.start();
        }
        reportState.setIncludeScreenshot(false);

    }

}
