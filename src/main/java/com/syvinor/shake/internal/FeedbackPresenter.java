/*
 * Runs a feedback form. It keeps the title, description, feedback type and a list of
 * FeedbackAttachment objects, mirrors changes to the attached ShakeScreenView, and submits through
 * ReportSubmitter. bind has to run first: it sets the action sheet and navigator that several
 * actions use, and it loads attachments from the state captured at construction plus the initial
 * screenshot and video files. saveState writes the working fields into FeedbackStateHolder, and
 * onSaveAndExit and onDraftSaved read that holder back to redraw the screen. Every call on the
 * view is guarded by a null check, so those steps are skipped when no view is attached.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.data.FeedbackType;
import com.syvinor.shake.internal.data.LocalBranding;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.utils.BitmapUtils;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.internal.utils.PrefsUtils;
import com.syvinor.shake.internal.utils.ResourceLoader;
import com.syvinor.shake.internal.utils.StringUtils;
import com.syvinor.shake.internal.utils.TextValidator;
import com.syvinor.shake.presentation.FeedbackState;
import com.syvinor.shake.presentation.FeedbackStateHolder;

import java.util.ArrayList;
import java.util.List;

public class FeedbackPresenter extends ListenerHolder<ShakeScreenView>
        implements FeedbackActions<ShakeScreenView> {

    private final Context context;
    private final FeedbackStateHolder reportState;
    /**
     * Read once in the constructor. saveState stores a new FeedbackState object rather than
     * changing this one, so bind and loadInitialAttachments see the state from construction time.
     */
    private final FeedbackState initialState;
    private final DialogTextProvider textProvider;
    private final MessageFilter attachmentValidator;
    private final UriResolver attachmentFactory;
    private final ReportListener mediaCapturer;
    private final ReportSubmitter reportSubmitter;
    private final VibrationHelper vibrator;
    private final ReportManager notificationHelper;
    private final LocalBranding branding;
    private final ReportDraft reportProvider;
    private boolean isWrapUpMode;
    private String description = "";
    private String title = "";
    /**
     * Set only by onTitleChanged; while it is false, submitReport returns without doing anything.
     */
    private boolean hasTitle = false;
    /**
     * These start as the constructor's paths. submitReport sets them to null when their files no
     * longer exist, and buildReport copies whatever they currently hold.
     */
    private String localScreenshotPath = "";
    private String localVideoPath = "";
    /**
     * Set by the screenshot and video actions and carried into the saved FeedbackState.
     */
    private boolean isCapturingMedia;
    private FeedbackType feedbackType = FeedbackType.BUG;
    /**
     * Set by onAttachmentLongPressed and cleared by onDeleteAttachmentConfirmed after the files
     * are deleted.
     */
    private FeedbackAttachment pendingAttachment;
    /**
     * The list order is the index space used by onAttachmentClicked and onAttachmentLongPressed;
     * loadInitialAttachments may swap in the initial state's list.
     */
    private List<FeedbackAttachment> attachments = new ArrayList<>();
    private ActionSheet actionSheet;
    private VisibilityListener navigator;

    public FeedbackPresenter(Context context,
                      FeedbackStateHolder reportState,
                      DialogTextProvider dialogTextProvider,
                      MessageFilter attachmentValidator,
                      UriResolver attachmentFactory,
                      ReportListener reportCapturer,
                      ReportSubmitter reportSubmitter,
                      VibrationHelper vibrator,
                      ReportManager notificationHelper,
                      LocalBranding branding,
                      boolean isWrapUpMode,
                      String initialScreenshotPath,
                      String initialVideoPath,
                      ReportDraft reportProvider) {
        this.reportState = reportState;
        initialState = reportState.getState();
        this.textProvider = dialogTextProvider;
        this.attachmentValidator = attachmentValidator;
        this.attachmentFactory = attachmentFactory;
        this.mediaCapturer = reportCapturer;
        this.reportSubmitter = reportSubmitter;
        this.vibrator = vibrator;
        this.notificationHelper = notificationHelper;
        this.context = context;
        this.branding = branding;
        this.isWrapUpMode = isWrapUpMode;
        this.localScreenshotPath = initialScreenshotPath;
        this.localVideoPath = initialVideoPath;
        this.reportProvider = reportProvider;
    }

    /**
     * Takes the draft report from reportProvider, sets the presenter's current screenshot and
     * video paths on it, and returns it.
     */
    private ShakeReport buildReport() {
        ShakeReport report = reportProvider.getReport();
        report.setLocalScreenshot(localScreenshotPath);
        report.setLocalVideo(localVideoPath);
        return report;
    }

    private void saveState() {
        // The attachments field is passed as is, together with the text fields, the feedback type
        // and the capture flag.
        FeedbackState state = new FeedbackState(true, description, title, attachments, feedbackType,
                isCapturingMedia);
        reportState.setState(state);
    }

    private void updateAttachmentViews() {
        // Reading the inherited field into a local once keeps the null check and the later calls
        // on the same reference.
        ShakeScreenView view = this.view;
        if (view != null) {
            view.clearFields();
            for (FeedbackAttachment attachment : attachments) {
                // Routes by MIME type. An empty type, as given to the initial screenshot, counts
                // as an image and goes to addAttachment; a type starting with "video" goes to
                // removeAttachment; any other type goes to showAttachmentPreview. The view is
                // cleared before the loop and close is called after it.
                if (attachment.getMimeType().startsWith("image") || attachment.getMimeType().isEmpty()) {
                    view.addAttachment(attachment);
                } else if (attachment.getMimeType().startsWith("video")) {
                    view.removeAttachment(attachment);
                } else {
                    view.showAttachmentPreview(attachment);
                }
            }
            view.close();
        }
    }

    private void vibrate() {
        long[] pattern = new long[]{0, 100};
        vibrator.vibrate(pattern, -1);
    }

    private boolean isAttachmentLimitReached() {
        // Example: 7 attachments here plus 3 files already attached to the global report data
        // gives 10, which counts as reached because the test is >=. Without report data, only this
        // list is counted.
        int localAttachmentsCount = ReportDataHolder.getReportData() != null
                ? ReportDataHolder.getReportData().attachedFiles().size()
                : 0;
        return attachments.size() + localAttachmentsCount >= 10;
    }

    private void loadInitialAttachments() {
        if (!initialState.getAttachments().isEmpty()) {
            // An empty restored list leaves the field's own list in place, so the screenshot and
            // video below are added to whichever list is active.
            attachments = initialState.getAttachments();
        }

        if (BitmapUtils.exists(localScreenshotPath)) {
            String screenshotName = BitmapUtils.getFileName(localScreenshotPath);
            // The empty MIME type together with captured = true still makes FeedbackAttachment keep an
            // "_original" copy.
            attachments.add(new FeedbackAttachment(localScreenshotPath, "", screenshotName, "jpeg",
                    null, true, false));
        }

        if (BitmapUtils.exists(localVideoPath)) {
            String videoName = BitmapUtils.getFileName(localVideoPath);
            // With MIME "video" and captured false, FeedbackAttachment makes no "_original" copy
            // for this file.
            attachments.add(new FeedbackAttachment(localVideoPath, "video", videoName, "mp4", null,
                    false, true));
        }
    }

    public void submitReport() {
        // hasTitle becomes true only when onTitleChanged saw non-blank text, so submitting without
        // a title is silently ignored.
        if (hasTitle) {
            ShakeReport report = buildReport();
            // A null or empty description is accepted; only non-empty text goes through
            // TextValidator. A failure shows the error and returns before any path, tag or
            // submission change.
            if (!StringUtils.isNullOrEmpty(description) && !TextValidator.isValid(description)) {
                ShakeScreenView view = this.view;
                if (view != null) {
                    view.showError(textProvider.getInvalidInputText());
                }
                return;
            }
            // A path whose file is gone becomes null here and stays null for later buildReport
            // calls.
            if (!BitmapUtils.exists(localScreenshotPath)) {
                localScreenshotPath = null;
            }
            if (!BitmapUtils.exists(localVideoPath)) {
                localVideoPath = null;
            }
            if (feedbackType != null) {
                // Checked first so that a repeated submit with the same report does not add the
                // type's value to the tags a second time.
                if (!report.getTags().contains(feedbackType.getValue())) {
                    report.getTags().add(feedbackType.getValue());
                }
                report.setFeedbackType(feedbackType.getValue());
            }
            reportSubmitter.submitReport(title, description, attachments, report, new SubmitCallback());
        }
    }

    @Override
    public void onUploadLogClicked() {
        Logger.debug("'Upload log' pressed");
        ServiceRegistry.getApiClient().uploadLogs(new LogUpload.Listener() {
            @Override
            public void onFinished() {
                if (view != null) {
                    view.hideKeyboard();
                }
            }
        });
        // Runs as soon as the upload starts, not from onFinished; navigator is set by bind, which
        // must have run.
        navigator.onHidden();
    }

    @Override
    public void onDeleteAttachmentCanceled() {
        Logger.debug("Delete attachment canceled");
    }

    @Override
    public void onDeleteAttachmentConfirmed() {
        Logger.debug("Delete attachment pressed");
        // Requires pendingAttachment from onAttachmentLongPressed. originalPath is null for
        // attachments that got no "_original" copy, and it is passed to BitmapUtils.delete
        // unchanged.
        String originalPath = pendingAttachment.getOriginalPath();
        String currentPath = pendingAttachment.getPath();
        // Both the untouched copy and the edited file are deleted from disk before the attachment
        // leaves the list.
        BitmapUtils.delete(originalPath);
        BitmapUtils.delete(currentPath);
        actionSheet.dismiss();
        // FeedbackAttachment does not override equals, so this removes the exact instance.
        attachments.remove(pendingAttachment);
        pendingAttachment = null;
        updateAttachmentViews();
    }

    @Override
    public void onReadMoreClicked() {
        Logger.debug("'Read more' pressed");
        String title = textProvider.getReadMoreText();
        ShakeScreenView view = this.view;
        if (view != null) {
            view.setTitle(title);
        }
        // navigator is set by bind and must be present here, as in the other more-options actions.
        navigator.onHidden();

    }

    public String getDescriptionText() {
        String result;

        // With wrap-up mode off, the general feedback text is used for every type. In wrap-up
        // mode, types are compared by getValue, and a type other than bug, suggestion or question
        // gives an empty string.
        if (!isWrapUpMode) {
            result = context.getResources().getString(R.string.shake_sdk_wrap_up_feedback_desciption);
        } else if (feedbackType.getValue().equals(FeedbackType.BUG.getValue())) {
            result = context.getResources().getString(R.string.shake_sdk_wrap_up_bug_desciption);
        } else if (feedbackType.getValue().equals(FeedbackType.SUGGESTION.getValue())) {
            result = context.getResources().getString(R.string.shake_sdk_wrap_up_improvement_desciption);
        } else if (feedbackType.getValue().equals(FeedbackType.QUESTION.getValue())) {
            result = context.getResources().getString(R.string.shake_sdk_wrap_up_question_desciption);
        } else {
            result = "";
        }

        return result;
    }

    public void onAddAttachmentCanceled() {
        Logger.debug("Add attachment canceled");
    }

    public void onAttachmentPickerCanceled() {
        Logger.debug("Attachment picker canceled");
    }

    public void onAttachmentPickerFailed() {
        Logger.debug("Attachment picker failed");
        ShakeScreenView view = this.view;
        if (view != null) {
            view.setText(textProvider.getPickerFailedText());
        }
    }

    public void onAddAttachmentClicked() {
        Logger.debug("Add attachment dialog pressed");
        // At the combined limit of ten, the view's finishActivity is called. Below it, the view is
        // reset and the device vibrates, but the vibration only happens when a view is attached.
        if ( isAttachmentLimitReached() ) {
            ShakeScreenView view = this.view;
            if (view != null) {
                view.finishActivity();
            }
        } else {
            ShakeScreenView view = this.view;
            if (view != null) {
                view.reset();
                vibrate();
            }
        }
    }

    public void onOpenCameraClicked() {
        mediaCapturer.onCancel();
    }

    public void onBrowseFileClicked() {
        Logger.info("Browse file pressed");
        String url = textProvider.getBrowseFileText();
        ShakeScreenView view = this.view;
        if (view != null) {
            view.openUrl(url);
        }
        vibrate();
    }

    public void onAttachmentPickerOpened() {
        ShakeScreenView view = this.view;
        if (view != null) {
            view.showSuccess();
            view.setLoading(true);
        }
    }

    public void onGrabScreenshotClicked() {
        Logger.info("Grab screenshot pressed");
        // Set before the capturer starts, so a saveState during the capture records it.
        isCapturingMedia = true;
        mediaCapturer.onStart();
    }

    public void onEditScreenshotClicked() {
        // A fresh report is built so that it carries the current screenshot path, the same path
        // passed alongside it.
        ShakeReport report = buildReport();
        mediaCapturer.onSendReport(localScreenshotPath, report);
    }

    public void onMoreOptionsClicked() {
        Logger.debug("More options pressed");
        navigator.onShown();
        vibrate();
    }

    public void onCloseClicked() {
        saveState();
        ShakeScreenView view = this.view;
        if (view != null) {
            view.setLoading(false);
        }

    }

    public void onRecordVideoClicked() {
        Logger.info("Record video pressed");
        // The same flag as the screenshot action, set before the capturer is called.
        isCapturingMedia = true;
        mediaCapturer.onUpload();
    }

    public void onSaveAndExit() {
        // Redraws from the holder's latest state, which saveState may have written, not from the
        // presenter's own fields; onDraftSaved does the same.
        FeedbackState pageState = reportState.getState();
        ShakeScreenView view = this.view;
        if (view != null) {
            view.showScreen(pageState);
        }
        maybeShowDrawingPrompt(pageState);
        updateAttachmentViews();
    }

    public void onBackPressed() {
        saveState();
        ShakeScreenView view = this.view;
        if (view != null) {
            view.setLoading(false);
        }
    }

    public void onDraftSaved() {
        FeedbackState state = reportState.getState();
        ShakeScreenView view = this.view;
        if (view != null) {
            view.showScreen(state);
        }
        maybeShowDrawingPrompt(state);
        updateAttachmentViews();
    }

    private boolean fitsScreen(FeedbackAttachment attachment) {
        boolean fitsScreen = true;
        // A null attachment counts as fitting. The file is decoded in full at ARGB_8888 only to
        // compare pixel sizes, and an undecodable file also counts as fitting. Example: a
        // 4000x3000 photo on a 1080x2340 display is wider than the screen, so it does not fit.
        if (attachment != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(attachment.getPath(), options);
            if (bitmap != null && (bitmap.getWidth() > displayMetrics.widthPixels ||
                    bitmap.getHeight() > displayMetrics.heightPixels))  {
                fitsScreen = false;
            }
        }
        return fitsScreen;
    }

    public void bind(ActionSheet actionSheet, VisibilityListener navigator) {
        this.actionSheet = actionSheet;
        this.navigator = navigator;
        loadInitialAttachments();
        // Must come before getDescriptionText below, which reads feedbackType to choose its text.
        feedbackType = initialState.getFeedbackType();
        ShakeScreenView view = this.view;
        if (view != null) {
            view.showMessage(getDescriptionText());
            view.onBrandingLoaded(branding);
        }
    }

    public void onTitleChanged(String title) {
        this.title = title;
        // trim makes whitespace-only titles count as empty: "  " gives hasTitle false.
        this.hasTitle = title.trim().length() > 0;
        ShakeScreenView view = this.view;
        if (view != null) {
            if(hasTitle) {
                view.scrollToTop();
            } else {
                view.refresh();
            }
        }
    }

    public void onDescriptionChanged(String description) {
        this.description = description;
        ShakeScreenView view = this.view;
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void onSuggestToolClicked() {
        Logger.debug("'Suggest tool' pressed");
        String title = textProvider.getSuggestToolTitle();
        String message = textProvider.getSuggestToolMessage();
        ShakeScreenView view = this.view;
        if (view != null) {
            view.showInfo(title, message);
        }
        navigator.onHidden();
    }

    public void onAttachmentClicked(int index) {
        Logger.debug("Attachment pressed");
        // index must be valid for attachments; otherwise List.get throws
        // IndexOutOfBoundsException.
        FeedbackAttachment attachment = attachments.get(index);
        boolean isVideo = attachment.isVideo() || attachment.getMimeType().startsWith("video");
        // The video test wins over the image test. A captured screenshot with an empty MIME type
        // counts as an image through isCaptured and goes to mediaCapturer.onSend with its UUID. An
        // attachment that is neither video nor image does nothing.
        boolean isImage = attachment.isCaptured() || attachment.getMimeType().startsWith("image");
        Logger.debug("isVideo: " + isVideo);
        Logger.debug("isImage: " + isImage);

        if (isVideo) {
            ShakeScreenView view = this.view;
            if (view != null) {
                view.showConfirmation(attachment.getPath(), attachment.getName(), attachment.getExtension());
            }
        } else if (isImage) {
            mediaCapturer.onSend(attachment.getUuid());
        }
    }

    public void onFeedbackTypeChanged(FeedbackType feedbackType) {
        this.feedbackType = feedbackType;
        ShakeScreenView view = this.view;
        if (view != null) {
            // Refreshes the message because the description text depends on the feedback type.
            view.showMessage(getDescriptionText());
        }
    }

    private boolean isNotNoMedia(FeedbackAttachment attachment) {
        return attachment != null && !attachment.getExtension().equals("nomedia");
    }

    private boolean isImageAttachment(FeedbackAttachment attachment) {
        return attachment != null && attachment.getMimeType().contains("image");
    }

    private boolean isWithinSizeLimit(FeedbackAttachment attachment) {
        // 5120 KB is 5 MiB, matching the byte limit in AttachmentFilter. getSizeKb truncates, so a
        // file of 5,243,903 bytes reports 5120 KB and passes, while 5,243,904 bytes reports 5121
        // and fails.
        return attachment != null && attachment.getSizeKb() <= 5120;
    }

    public void setProcessing(boolean status) {
        ShakeScreenView view = this.view;
        if (view != null) {
            if (status) {
                view.setButtonEnabled(false);
                view.setSendEnabled(true);
            } else {
                view.setButtonEnabled(true);
                view.setSendEnabled(false);
            }
        }
    }

    @Override
    public void onMoreOptionsCanceled() {
        Logger.debug("More options canceled");
    }

    public void onAttachmentAdded(String attachmentPath) {
        Logger.debug("Add attachment: " + attachmentPath);
        // Checks run in order. A null path, or one that attachmentValidator does not allow, gets
        // the invalid-attachment text; an allowed path that isDenied rejects gets the unsupported
        // text.
        if (attachmentPath == null || !attachmentValidator.isAllowed(attachmentPath)) {
            ShakeScreenView view = this.view;
            if (view != null) {
                view.setText(textProvider.getInvalidAttachmentText());
            }
            return;
        }

        if (attachmentValidator.isDenied(attachmentPath)) {
            ShakeScreenView view = this.view;
            if (view != null) {
                view.setText(textProvider.getUnsupportedAttachmentText());
            }
            return;
        }

        // resolve may return null. A null passes the size check below and is then dropped by
        // isNotNoMedia without any message.
        FeedbackAttachment attachment = attachmentFactory.resolve(attachmentPath);

        if (attachment != null && !isWithinSizeLimit(attachment)) {
            int sizeInKb = attachment.getSizeKb();
            Logger.debug("Attachment too large! " + sizeInKb);

            ShakeScreenView view = this.view;
            if (view != null) {
                view.selectTab(sizeInKb);
            }
            return;
        }

        // An attachment with the extension "nomedia" is dropped silently.
        if (isNotNoMedia(attachment)) {
            // Images larger than the screen are scaled down before being attached
            if (isImageAttachment(attachment) && !fitsScreen(attachment)) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                ResourceLoader.scaleToScreen(context, attachment, displayMetrics.widthPixels, displayMetrics.heightPixels);
            }
            // The view is not redrawn here; the new attachment appears on the next
            // updateAttachmentViews call.
            attachments.add(attachment);
        }
    }

    @Override
    public void onToggleNotification() {
        Logger.debug("Toggle pending notification");
        ShakeScreenView view = this.view;
        if (view != null) {
            view.setVisible(notificationHelper.hasPendingReports(context));
        }
    }

    public void onAttachmentLongPressed(int index) {
        Logger.debug("Attachment long pressed");
        // Stored for the delete confirmation. actionSheet is set by bind, and index must be valid.
        pendingAttachment = attachments.get(index);
        String label = getAttachmentLabel(pendingAttachment);
        actionSheet.show(label);
    }

    private void maybeShowDrawingPrompt(FeedbackState state) {
        // The empty state shows only when the state is not loading and the
        // "is_drawing_prompt_shown" preference reads true.
        if (!state.isLoading() && PrefsUtils.getBoolean(context, "is_drawing_prompt_shown")) {
            ShakeScreenView view = this.view;
            if (view != null)
                view.showEmptyState();
        }
    }

    private String getAttachmentLabel(FeedbackAttachment attachment) {
        String label = attachment.getName();
        // Example: name "log" with extension "txt" gives "log.txt"; an extension of exactly "FILE"
        // gives just "log".
        if (!attachment.getExtension().equals("FILE")) {
            label = label + "." + attachment.getExtension();
        }
        return label;
    }

    /**
     * Completion is handled through mediaCapturer.onDismiss. As an inner class, this callback
     * keeps a reference to the presenter.
     */
    private final class SubmitCallback implements ReportSubmitter.ReportCallback {
        @Override
        public void onComplete() {
            mediaCapturer.onDismiss();
        }
    }
}
