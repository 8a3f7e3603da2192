/*
 * Shows a bottom sheet with read-more, upload-logs and suggestion options plus a live count of
 * pending reports, driven by visibility callbacks. onShown builds a fresh dialog each time, wires
 * each option to the FeedbackActions listener, registers a count listener on the ReportManager and
 * retries pending uploads. onHidden cancels the dialog, and the cancel handler tears everything
 * down. The three option labels share one size ceiling so they stay at matching sizes after
 * auto-resizing.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.utils.AutoResizeTextView;
import com.syvinor.shake.internal.view.ShakeBottomSheetDialog;
import com.syvinor.shake.presentation.MoreOptionsPendingReportsView;

/**
 * Bottom sheet dialog with additional options: read more, upload logs and suggestion.
 */
public class MoreOptionsDialog implements VisibilityListener {

    private final Context context;
    private final FeedbackActions<?> listener;
    private final ReportManager pendingReports;
    private ShakeBottomSheetDialog dialog;
    private AutoResizeTextView readMoreText;
    private AutoResizeTextView uploadLogsText;
    private AutoResizeTextView suggestionText;
    private MoreOptionsPendingReportsView pendingReportsView;
    /**
     * Starts at Float.MAX_VALUE so the first resize callback sets the real ceiling. Afterwards it
     * only ever shrinks.
     */
    private float maxTextSize = Float.MAX_VALUE;

    public MoreOptionsDialog(final Context context, FeedbackActions<?> listener, ReportManager pendingReports) {
        this.context = context;
        this.listener = listener;
        this.pendingReports = pendingReports;
    }

    @Override
    public void onHidden() {
        // Cancelling, rather than dismissing, runs the cancel listener set in onShown, which does
        // the cleanup.
        if (dialog != null) dialog.cancel();
    }

    @Override
    public void onShown() {
        dialog = new ShakeBottomSheetDialog(context);

        dialog.setContentView(R.layout.shake_sdk_more_options_bottom_sheet_dialog);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cleanup order: tell the listener, forget the dialog so onHidden will not cancel
                // it again, stop count updates to the view, then toggle the notification.
                MoreOptionsDialog.this.listener.onMoreOptionsCanceled();
                MoreOptionsDialog.this.dialog = null;
                MoreOptionsDialog.this.pendingReports.setCountListener(null);
                MoreOptionsDialog.this.listener.onToggleNotification();
            }
        });

        dialog.findViewById(R.id.read_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onReadMoreClicked();
            }
        });

        dialog.findViewById(R.id.upload_logs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUploadLogClicked();
            }
        });

        dialog.findViewById(R.id.suggestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSuggestToolClicked();
            }
        });

        pendingReportsView = (MoreOptionsPendingReportsView) dialog.findViewById(R.id.pending_reports);

        dialog.show();

        readMoreText = (AutoResizeTextView) dialog.findViewById(R.id.read_more).findViewById(R.id.text);
        uploadLogsText = (AutoResizeTextView) dialog.findViewById(R.id.upload_logs).findViewById(R.id.text);
        suggestionText = (AutoResizeTextView) dialog.findViewById(R.id.suggestion).findViewById(R.id.text);

        AutoResizeTextView.OnTextResizeListener sizeListener = new AutoResizeTextView.OnTextResizeListener() {
            @Override
            public void onTextResize(TextView textView, float oldSize, float newSize) {
                updateTextSize(newSize);
            }
        };

        readMoreText.setListener(sizeListener);
        uploadLogsText.setListener(sizeListener);
        suggestionText.setListener(sizeListener);

        // The count listener is registered before the retry, so any count change during the retry
        // already reaches the pending reports view.
        pendingReports.setCountListener(new ReportCountListener() {
            @Override
            public void onReportCountChanged(int count) {
                pendingReportsView.setPendingReportsCount(count);
            }
        });

        pendingReports.retryPendingUploads(context);
    }

    // keeps all option texts at the smallest size any of them was resized to
    private void updateTextSize(float size) {
        // Example: labels resized to 14 and then 16 leave the ceiling at 14 for all three, so no
        // label grows past the smallest one.
        maxTextSize = Math.min(size, maxTextSize);

        readMoreText.setMaxTextSize(maxTextSize);
        uploadLogsText.setMaxTextSize(maxTextSize);
        suggestionText.setMaxTextSize(maxTextSize);
    }
}
