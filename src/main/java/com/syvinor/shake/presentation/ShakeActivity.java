/*
 * Acts as the view of several presenters: FeedbackPresenter drives the form and the attachment
 * tiles through ScreenView, ReportPresenter fills the details sheet through Details,
 * AnnotationPresenter drives the drawing editor, and AttachmentDialogPresenter offers the sources
 * of a new attachment. The report's state lives in the ReportDraft from ServiceRegistry, so this
 * screen can finish and a later instance shows the same draft again. The form and the editor are
 * two views of one layout, swapped by visibility. Where the report goes next is handled by
 * Navigation, and each presenter callback is mapped onto the effect this screen gives it.
 */
package com.syvinor.shake.presentation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.ActionSheet;
import com.syvinor.shake.internal.AnnotationPresenter;
import com.syvinor.shake.internal.FeedbackAttachment;
import com.syvinor.shake.internal.AttachmentDialogPresenter;
import com.syvinor.shake.internal.AttachmentViewBinder;
import com.syvinor.shake.internal.AttachmentViewHelper;
import com.syvinor.shake.internal.AttachmentViews;
import com.syvinor.shake.internal.BugReportView;
import com.syvinor.shake.internal.DefaultUriChecker;
import com.syvinor.shake.internal.DefaultUriResolver;
import com.syvinor.shake.internal.DensityFormatter;
import com.syvinor.shake.internal.DialogTextProvider;
import com.syvinor.shake.internal.FeedbackPresenter;
import com.syvinor.shake.internal.FeedbackView;
import com.syvinor.shake.internal.InspectBugStrings;
import com.syvinor.shake.internal.MoreOptionsDialog;
import com.syvinor.shake.internal.ReportDraft;
import com.syvinor.shake.internal.ReportListener;
import com.syvinor.shake.internal.ReportManager;
import com.syvinor.shake.internal.ReportPresenter;
import com.syvinor.shake.internal.ReportSubmitter;
import com.syvinor.shake.internal.SdkState;
import com.syvinor.shake.internal.ServiceRegistry;
import com.syvinor.shake.internal.ShakeScreenView;
import com.syvinor.shake.internal.Translator;
import com.syvinor.shake.internal.VibrationHelper;
import com.syvinor.shake.internal.data.FeedbackType;
import com.syvinor.shake.internal.data.LocalBranding;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.data.deviceinfo.NetworkType;
import com.syvinor.shake.internal.service.ScreenRecordingService;
import com.syvinor.shake.internal.service.VideoSizeProvider;
import com.syvinor.shake.internal.view.CanvasElement;
import com.syvinor.shake.internal.view.ShakeBottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The report screen. ShakeActivityLauncher opens it with the paths of the report's screenshot and
 * video in the extras KEY_SCREENSHOT_FILE_PATH and KEY_VIDEO_FILE_PATH: the user writes a title
 * and a description, picks the type, adds, opens and deletes attachments, draws on images in the
 * annotation editor and submits. Opened with KEY_START_RECORDING, it only asks the user to allow
 * the screen capture and starts the screen recording.
 */
public class ShakeActivity extends Activity implements AttachmentDialogPresenter.AttachmentDialogListener, ActionSheet, FeedbackView {

    /**
     * Intent extra that makes onCreate skip the form and only ask for screen capture;
     * feedbackPresenter then stays null, which onActivityResult checks.
     */
    public static final String KEY_START_RECORDING = "KEY_START_RECORDING";
    /**
     * Request codes by which onActivityResult tells the file picker's result from the answer to
     * the screen-capture request.
     */
    private static final int REQUEST_FILE = 1;
    private static final int REQUEST_RECORDING = 2;
    /** The pens of the annotation editor: red, yellow, blue. */
    private static final int[] COLORS = {0xFFE53935, 0xFFFDD835, 0xFF1E88E5};
    /**
     * Static, so one thread serves every instance of this screen and submissions run one at a time
     * off the UI thread.
     */
    private static final ExecutorService SUBMIT_EXECUTOR = Executors.newSingleThreadExecutor();

    private FeedbackPresenter feedbackPresenter;
    private AnnotationPresenter annotationPresenter;
    private ReportPresenter reportPresenter;
    /**
     * Offers screenshot, video or file as the source of a new attachment; the answers come back
     * through the AttachmentDialogListener methods below.
     */
    private AttachmentDialogPresenter attachmentDialog;
    /**
     * The delete confirmation on screen, kept so dismiss can close it; null until the first one is
     * shown.
     */
    private ShakeBottomSheetDialog deleteSheet;
    private ReportDraft reportDraft;

    private EditText titleInput;
    private EditText descriptionInput;
    private RadioGroup typeGroup;
    private TextView messageText;
    /**
     * The strip of attachment tiles; the presenter fills it through ScreenView, and close shows or
     * hides it.
     */
    private LinearLayout attachmentsView;
    private Button addAttachmentButton;
    private Button moreOptionsButton;
    private Button submitButton;
    /**
     * Shown while a report is being sent, through setSendEnabled.
     */
    private View progress;
    /**
     * The form and the editor share the screen: one is visible at a time, switched by
     * showAttachmentEditor and closeEditor.
     */
    private View form;
    private View editor;
    /**
     * Created anew for each image opened in the editor and null until then, so showAttachments
     * needs the editor to have been opened first.
     */
    private EditorView editorView;
    /**
     * File of the attachment being edited; saveDrawing writes the drawn image back to it.
     */
    private String editedPath;
    /**
     * A color value, not an index, given to each new stroke; it is 0, a fully transparent color,
     * until a pen is chosen or the presenter restores one.
     */
    private int selectedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recording mode builds no layout and no presenters; the screen only waits for the answer
        // to the capture request.
        if (getIntent().getBooleanExtra(KEY_START_RECORDING, false)) {
            askToRecord();
            return;
        }
        setContentView(R.layout.shake_sdk_activity_shake);
        bindViews();

        reportDraft = ServiceRegistry.getReportDraft();
        // The recorded video belongs to this report only.
        reportDraft.updateVideoPath(null);
        ReportManager reportManager = ServiceRegistry.getReportManager();
        ReportSubmitter submitter = new ReportSubmitter(SUBMIT_EXECUTOR, ServiceRegistry.getBugReportTracker(),
                reportManager, ServiceRegistry.getAttachmentFilter());
        // The screenshot and video paths come from the launching intent; either may be missing,
        // which getStringExtra returns as null.
        feedbackPresenter = new FeedbackPresenter(this, reportDraft, new Texts(), new DefaultUriChecker(),
                new DefaultUriResolver(), new Navigation(), submitter, new VibrationHelper(this), reportManager,
                SdkState.getBranding(), false, getIntent().getStringExtra("KEY_SCREENSHOT_FILE_PATH"),
                getIntent().getStringExtra("KEY_VIDEO_FILE_PATH"), reportDraft);
        feedbackPresenter.setListener(new ScreenView());
        // The density formatter and the translator give the presenter this activity's strings and
        // the carrier name; the translator answers only for cellular networks and returns null for
        // any other type.
        reportPresenter = new ReportPresenter(reportDraft.getReport(), new Navigation(), new InspectBugStrings(this),
                new DensityFormatter() {
                    @Override
                    public String formatDensity(int density) {
                        return getString(R.string.shake_sdk_inspect_bug_density_placeholder, density);
                    }
                }, new Translator() {
                    @Override
                    public String translate(String networkType) {
                        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        return NetworkType.CELLULAR.getValue().equals(networkType) && telephony != null
                                ? telephony.getNetworkOperatorName() : null;
                    }
                });
        // Bound before the calls below, which ask the presenter to update this screen.
        feedbackPresenter.bind(this, new MoreOptionsDialog(this, feedbackPresenter, reportManager));
        annotationPresenter = new AnnotationPresenter(this, reportDraft);
        // The activity itself, as FeedbackView, receives the editor's requests.
        annotationPresenter.setListener(this);
        attachmentDialog = new AttachmentDialogPresenter(this, this);

        // Listeners are attached only once the presenters exist, because every change is passed on
        // to them.
        listenToInputs();
        // What was written before another screenshot was taken comes back into the fields.
        feedbackPresenter.onDraftSaved();
        // Reports the type checked now, whether it comes from the layout or from the restored
        // draft.
        feedbackPresenter.onFeedbackTypeChanged(checkedType());
        showAttachmentsAgain();
    }

    private void bindViews() {
        titleInput = findViewById(R.id.title_input);
        descriptionInput = findViewById(R.id.description_input);
        typeGroup = findViewById(R.id.feedback_type);
        messageText = findViewById(R.id.message_text);
        attachmentsView = findViewById(R.id.attachments);
        addAttachmentButton = findViewById(R.id.add_attachment);
        moreOptionsButton = findViewById(R.id.more_options);
        submitButton = findViewById(R.id.submit);
        progress = findViewById(R.id.progress);
        form = findViewById(R.id.report_form);
        editor = findViewById(R.id.editor);
        // Submit stays off until the presenter turns it on through ScreenView.
        submitButton.setEnabled(false);

        LinearLayout colors = findViewById(R.id.editor_colors);
        // One pen view per color; weight 1 gives each an equal share of the row's width.
        for (int i = 0; i < COLORS.length; i++) {
            // Copied into a final local so each click listener keeps its own index.
            final int index = i;
            View pen = new View(this);
            pen.setBackground(new ColorDrawable(COLORS[i]));
            pen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    annotationPresenter.saveSelectedColor(index);
                    // The presenter stores the choice; showAttachmentTooLarge then turns the index
                    // into the color that new strokes use.
                    showAttachmentTooLarge(index);
                }
            });
            colors.addView(pen, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    private void listenToInputs() {
        titleInput.addTextChangedListener(new TextChanged() {
            @Override
            public void afterTextChanged(Editable text) {
                // Passed on after every change, so the presenter sees the text as it is typed.
                feedbackPresenter.onTitleChanged(text.toString());
            }
        });
        descriptionInput.addTextChangedListener(new TextChanged() {
            @Override
            public void afterTextChanged(Editable text) {
                feedbackPresenter.onDescriptionChanged(text.toString());
            }
        });
        // A check made on the group by showScreen lands here too, so restoring a draft also
        // reports its type.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                feedbackPresenter.onFeedbackTypeChanged(checkedType());
            }
        });
        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackPresenter.onAddAttachmentClicked();
            }
        });
        moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackPresenter.onMoreOptionsClicked();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackPresenter.submitReport();
            }
        });
        findViewById(R.id.details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh Details collects one line for each value populateView hands it, so each
                // tap builds the text anew from the report.
                Details details = new Details();
                reportPresenter.setListener(details);
                reportPresenter.populateView();
                // trim drops the line break that follows the last line.
                showSheet(getString(R.string.shake_sdk_details), details.text.toString().trim());
            }
        });
        findViewById(R.id.editor_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDrawing();
            }
        });
        findViewById(R.id.editor_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel drops this edit's strokes: the editor closes without saving, and
                // onDraftSaved shows the form from the draft again.
                closeEditor();
                feedbackPresenter.onDraftSaved();
            }
        });
    }

    /**
     * Any id other than suggestion or question, including -1 when nothing is checked, counts as a
     * bug.
     */
    private FeedbackType checkedType() {
        int checked = typeGroup.getCheckedRadioButtonId();
        return checked == R.id.type_suggestion ? FeedbackType.SUGGESTION
                : checked == R.id.type_question ? FeedbackType.QUESTION : FeedbackType.BUG;
    }

    /**
     * Saves the fields into the state and shows them again with every attachment.
     */
    private void showAttachmentsAgain() {
        // Saved before the redraw, so the form is rebuilt from what was just written.
        feedbackPresenter.onCloseClicked();
        feedbackPresenter.onDraftSaved();
    }

    private void showMessage(String text) {
        messageText.setText(text);
        // The message line stays visible until showSuccess, or the dismiss that follows a
        // description change, hides it.
        messageText.setVisibility(View.VISIBLE);
    }

    private void showSheet(String title, String message) {
        // A sheet with a title, a message and a Done button that only closes it.
        new ShakeBottomSheetDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.shake_sdk_done), null)
                .show();
    }

    private void askToRecord() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The answer comes back in onActivityResult under REQUEST_RECORDING.
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_RECORDING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE) {
            // A picker that returns no URI counts as a cancel.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                feedbackPresenter.onAttachmentAdded(data.getData().toString());
            } else {
                feedbackPresenter.onAttachmentPickerCanceled();
            }
            // In either case the form and its tiles are rebuilt from the draft.
            showAttachmentsAgain();
        } else if (requestCode == REQUEST_RECORDING) {
            if (resultCode == RESULT_OK) {
                // The consent and its data go to the recording service together with the size
                // VideoSizeProvider gives for this device.
                SdkState.setVideoEnabled(true);
                VideoSizeProvider size = new VideoSizeProvider(this);
                ScreenRecordingService.start(this, resultCode, data, size.getWidth(), size.getHeight());
                // Null in recording mode, where onCreate built no presenter.
                if (feedbackPresenter != null) {
                    // What was written waits for the report that the recording opens.
                    feedbackPresenter.onBackPressed();
                }
                finish();
            } else if (feedbackPresenter == null) {
                SdkState.setVideoEnabled(false);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the editor, like cancel, dropping this edit's strokes; only a second
        // back leaves the screen.
        if (editor.getVisibility() == View.VISIBLE) {
            closeEditor();
            feedbackPresenter.onDraftSaved();
            return;
        }
        // The presenter keeps what was written in the draft before the activity finishes.
        feedbackPresenter.onBackPressed();
        super.onBackPressed();
    }

    // AttachmentDialogListener

    @Override
    public void onScreenshotSelected() {
        feedbackPresenter.onGrabScreenshotClicked();
    }

    @Override
    public void onVideoSelected() {
        feedbackPresenter.onRecordVideoClicked();
    }

    @Override
    public void onFileSelected() {
        // The presenter hears of the picker before it starts; if no app handles
        // ACTION_GET_CONTENT, the presenter is told of the failure instead and onCloseClicked then
        // follows.
        feedbackPresenter.onAttachmentPickerOpened();
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(picker, REQUEST_FILE);
        } catch (ActivityNotFoundException e) {
            feedbackPresenter.onAttachmentPickerFailed();
            feedbackPresenter.onCloseClicked();
        }
    }

    @Override
    public void onCancelled() {
        feedbackPresenter.onAddAttachmentCanceled();
    }

    // ActionSheet: confirms deleting an attachment

    @Override
    public void show(String label) {
        // A new sheet each time; the field keeps the latest, so dismiss closes the one on screen.
        deleteSheet = new ShakeBottomSheetDialog(this);
        deleteSheet.setListTitle(label);
        // A single Delete row with no icon.
        deleteSheet.setItems(Collections.singletonList(
                new ShakeBottomSheetDialog.ListItem(0, getString(R.string.shake_sdk_delete))));
        deleteSheet.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The sheet has already dismissed itself by the time this runs.
                feedbackPresenter.onDeleteAttachmentConfirmed();
            }
        });
        // Cancel covers back and a touch outside the sheet; a tap on the row closes the sheet with
        // dismiss, which does not fire this listener.
        deleteSheet.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                feedbackPresenter.onDeleteAttachmentCanceled();
            }
        });
        deleteSheet.show();
    }

    @Override
    public void dismiss() {
        // Null when no delete sheet has been shown yet.
        if (deleteSheet != null) {
            deleteSheet.dismiss();
        }
    }

    // FeedbackView: the annotation editor

    @Override
    public void showAttachmentEditor(String path, Bitmap originalBitmap, ArrayList<CanvasElement> elements) {
        editedPath = path;
        // A new view for each edit, holding the original bitmap and the strokes of earlier edits.
        editorView = new EditorView(this, originalBitmap, elements);
        ViewGroup canvas = findViewById(R.id.editor_canvas);
        // Removes the previous edit's view before this one is added.
        canvas.removeAllViews();
        canvas.addView(editorView);
        form.setVisibility(View.GONE);
        editor.setVisibility(View.VISIBLE);
    }

    @Override
    public void showAttachments(ArrayList<CanvasElement> elements) {
        // Strokes the presenter hands over join this edit's drawing and are drawn at once; the
        // editor must already be open.
        editorView.drawing.addAll(elements);
        editorView.invalidate();
    }

    /**
     * Selects the pen by its index in COLORS.
     */
    @Override
    public void showAttachmentTooLarge(int colorIndex) {
        // An index past the end picks the last pen: 5 gives index 2, the blue one.
        selectedColor = COLORS[Math.min(colorIndex, COLORS.length - 1)];
    }

    @Override
    public void onBrandingLoaded(LocalBranding branding) {
        if (branding != null) {
            // The branding's highlighted text color must be a string Color.parseColor accepts,
            // such as #RRGGBB.
            submitButton.setTextColor(Color.parseColor(branding.getHighlightedTextColor()));
        }
    }

    /**
     * The image with everything drawn on it replaces the attachment's file; the strokes stay with
     * the attachment for the next edit.
     */
    private void saveDrawing() {
        // Drawn on a mutable ARGB copy, so the original bitmap stays untouched for the next edit.
        Bitmap drawn = editorView.original.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(drawn);
        // Earlier strokes first, then this edit's, the same order as on screen, so later strokes
        // cover earlier ones.
        for (CanvasElement element : editorView.annotations) {
            element.draw(canvas);
        }
        for (CanvasElement element : editorView.drawing) {
            element.draw(canvas);
        }
        // The image is saved and the strokes stored before the editor closes and the presenter is
        // told.
        annotationPresenter.saveBitmap(drawn, editedPath);
        annotationPresenter.saveCanvasElements(editorView.drawing, editorView.annotations);
        closeEditor();
        feedbackPresenter.onSaveAndExit();
    }

    private void closeEditor() {
        // Only visibility changes; editorView and editedPath keep the last edit until the next
        // showAttachmentEditor.
        editor.setVisibility(View.GONE);
        form.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the original image fitted into the view with the strokes over it; a finger draws a
     * new stroke in the selected pen.
     */
    private class EditorView extends View {
        private final Bitmap original;
        /**
         * A copy of the strokes from earlier edits, kept apart from the strokes of this edit.
         */
        private final ArrayList<CanvasElement> annotations;
        private final ArrayList<CanvasElement> drawing = new ArrayList<>();
        /**
         * toView maps image pixels onto the view; toImage is its inverse and turns touch points
         * back into image pixels, so strokes are kept in image coordinates.
         */
        private final Matrix toView = new Matrix();
        private final Matrix toImage = new Matrix();
        /**
         * The stroke the finger is drawing; null until the first touch down.
         */
        private CanvasElement stroke;

        EditorView(Context context, Bitmap original, ArrayList<CanvasElement> annotations) {
            super(context);
            // The original is kept as given; saveDrawing copies it before drawing on it.
            this.original = original;
            this.annotations = new ArrayList<>(annotations);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Fit-inside scale, centered: a 1000x2000 image in a 500x500 view gets scale 0.25, is
            // 250x500 on screen and is shifted right by (500 - 250) / 2 = 125 and not down.
            float scale = Math.min((float) width / original.getWidth(), (float) height / original.getHeight());
            toView.setScale(scale, scale);
            toView.postTranslate((width - original.getWidth() * scale) / 2, (height - original.getHeight() * scale) / 2);
            // Rebuilt on every size change, so touches still map correctly after the view is
            // resized.
            toView.invert(toImage);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Drawing under toView lets the bitmap and every stroke stay in image coordinates;
            // restore removes the mapping again.
            canvas.concat(toView);
            canvas.drawBitmap(original, 0, 0, null);
            for (CanvasElement element : annotations) {
                element.draw(canvas);
            }
            for (CanvasElement element : drawing) {
                element.draw(canvas);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] point = {event.getX(), event.getY()};
            // Touch points become image pixels before use, so strokes line up with the saved image
            // whatever the view's size.
            toImage.mapPoints(point);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The stroke width follows the image: 1/80 of its width, at least 4 pixels; an
                // 800-pixel-wide image gives 10, a 200-pixel one gives 4.
                stroke = new CanvasElement(selectedColor, Math.max(4, original.getWidth() / 80f));
                stroke.moveTo(point[0], point[1]);
                drawing.add(stroke);
            } else if (stroke != null) {
                stroke.lineTo(point[0], point[1]);
            }
            invalidate();
            // Returning true keeps the move and up events of the gesture coming to this view.
            return true;
        }
    }

    /**
     * Where the report's stages lead: closing, recording, the annotation editor.
     */
    private class Navigation implements ReportListener {

        /**
         * Another screenshot: the screen closes, keeping what was written, and the floating button
         * offers to capture the screen that the user goes to; the report then opens again.
         */
        @Override
        public void onStart() {
            // Set before the screen closes, so a report can be started again from the app.
            SdkState.setShakeToReport(true);
            feedbackPresenter.onBackPressed();
            finish();
        }

        @Override
        public void onCancel() {
            finish();
        }

        /**
         * The report is on its way (called on the submitter's thread): the app's screen, back in
         * front, shows that it was sent.
         */
        @Override
        public void onDismiss() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The draft is reset to an empty FeedbackState with the screenshot included
                    // again, so the next report starts fresh, and then the screen closes.
                    reportDraft.setIncludeScreenshot(true);
                    reportDraft.setState(new FeedbackState());
                    finish();
                }
            });
        }

        @Override
        public void onUpload() {
            // Asks for capture from the form; on consent the recording starts and this screen
            // closes with the draft kept.
            askToRecord();
        }

        @Override
        public void onSend(String uuid) {
            // The fields are saved first; then the attachment with this uuid becomes the selected
            // one and its pen color is restored.
            feedbackPresenter.onCloseClicked();
            annotationPresenter.selectItem(uuid);
            annotationPresenter.restoreSelectedColor();
        }

        @Override
        public void onSendReport(String screenshotPath, ShakeReport report) {
            // Looks for the first attachment whose path matches the screenshot and handles it as
            // onSend does; with no match nothing happens.
            for (FeedbackAttachment attachment : reportDraft.getState().getAttachments()) {
                if (attachment.getPath().equals(screenshotPath)) {
                    onSend(attachment.getUuid());
                    return;
                }
            }
        }
    }

    /**
     * The report screen's side of FeedbackPresenter.
     */
    private class ScreenView implements ShakeScreenView {

        @Override
        public void onBrandingLoaded(LocalBranding branding) {
            // Uses the same branding handling as the annotation presenter's callback.
            ShakeActivity.this.onBrandingLoaded(branding);
        }

        @Override
        public void showScreen(FeedbackState state) {
            // A field is set only when its text differs, since setText fires the text watchers,
            // which pass the text back to the presenter, and moves the cursor.
            if (!titleInput.getText().toString().equals(state.getTitle())) {
                titleInput.setText(state.getTitle());
            }
            if (!descriptionInput.getText().toString().equals(state.getDescription())) {
                descriptionInput.setText(state.getDescription());
            }
            // A null type leaves the checked button as it is; check fires the group's listener, so
            // the presenter hears the type again.
            if (state.getFeedbackType() != null) {
                typeGroup.check(state.getFeedbackType() == FeedbackType.SUGGESTION ? R.id.type_suggestion
                        : state.getFeedbackType() == FeedbackType.QUESTION ? R.id.type_question : R.id.type_bug);
            }
        }

        @Override
        public void showMessage(String message) {
            // This message goes into the description's hint, not into the message line.
            descriptionInput.setHint(message);
        }

        @Override
        public void showInfo(String title, String message) {
            showSheet(title, message);
        }

        /**
         * A video attachment was tapped: its file is named.
         */
        @Override
        public void showConfirmation(String path, String name, String extension) {
            // Example: the name "screen" and the extension "mp4" give the title "screen.mp4", with
            // the file's path as the message.
            showSheet(name + "." + extension, path);
        }

        @Override
        public void setLoading(boolean isLoading) {
            // While loading, the add button is off, so no second attachment flow can start.
            addAttachmentButton.setEnabled(!isLoading);
        }

        /**
         * The description changed: an earlier message goes away.
         */
        @Override
        public void dismiss() {
            messageText.setVisibility(View.GONE);
        }

        /**
         * The picked file is larger than allowed.
         */
        @Override
        public void selectTab(int sizeInKb) {
            // The number goes into the message as it is, in kilobytes.
            ShakeActivity.this.showMessage(getString(R.string.shake_sdk_attachment_too_large, sizeInKb));
        }

        /**
         * A video attachment: its tile plays it.
         */
        @Override
        public void removeAttachment(FeedbackAttachment attachment) {
            // Each kind of tile is built by its own helper but gets the same tap and long-press
            // handlers.
            AttachmentViews.addAttachment(ShakeActivity.this, attachment, attachmentsView,
                    tileClick(attachment), tileLongClick(attachment));
        }

        @Override
        public void setButtonEnabled(boolean enabled) {
            // Shares submitButton with refresh and scrollToTop; the last call decides.
            submitButton.setEnabled(enabled);
        }

        @Override
        public void close() {
            // The strip shows only while it holds at least one tile.
            attachmentsView.setVisibility(attachmentsView.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Any other file: a tile with its type and name.
         */
        @Override
        public void showAttachmentPreview(FeedbackAttachment attachment) {
            AttachmentViewHelper.addAttachmentView(ShakeActivity.this, attachment, attachmentsView,
                    tileClick(attachment), tileLongClick(attachment));
        }

        @Override
        public void setSendEnabled(boolean enabled) {
            // true shows the progress view, false hides it.
            progress.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        @Override
        public void clearFields() {
            attachmentsView.removeAllViews();
        }

        /**
         * The read-more text.
         */
        @Override
        public void setTitle(String text) {
            showSheet(getString(R.string.shake_sdk_read_more_title), text);
        }

        /**
         * Marks the more-options button while reports wait to be sent.
         */
        @Override
        public void setVisible(boolean isVisible) {
            moreOptionsButton.setText(isVisible ? R.string.shake_sdk_more_options_pending : R.string.shake_sdk_more_options);
        }

        /**
         * An image or the screenshot: a tile with its picture, which opens the editor.
         */
        @Override
        public void addAttachment(FeedbackAttachment attachment) {
            AttachmentViewBinder.bindAttachment(ShakeActivity.this, attachment, attachmentsView,
                    tileClick(attachment), tileLongClick(attachment));
        }

        @Override
        public void showError(String errorMessage) {
            ShakeActivity.this.showMessage(errorMessage);
        }

        /**
         * The title is blank: there is nothing to submit.
         */
        @Override
        public void refresh() {
            submitButton.setEnabled(false);
        }

        @Override
        public void showEmptyState() {
            ShakeActivity.this.showMessage(getString(R.string.shake_sdk_drawing_prompt));
        }

        /**
         * The title is written: the report can be submitted.
         */
        @Override
        public void scrollToTop() {
            submitButton.setEnabled(true);
        }

        @Override
        public void hideKeyboard() {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any view of the window gives the token; the form's is used here.
            keyboard.hideSoftInputFromWindow(form.getWindowToken(), 0);
        }

        @Override
        public void openUrl(String url) {
            try {
                // A URL that no app can open is shown as text in the message line instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                ShakeActivity.this.showMessage(url);
            }
        }

        /**
         * No further attachment fits into the report.
         */
        @Override
        public void finishActivity() {
            ShakeActivity.this.showMessage(getString(R.string.shake_sdk_attachment_limit));
        }

        @Override
        public void showSuccess() {
            messageText.setVisibility(View.GONE);
        }

        /**
         * Offers the sources of a new attachment.
         */
        @Override
        public void reset() {
            // The answer arrives through onScreenshotSelected, onVideoSelected, onFileSelected or
            // onCancelled.
            attachmentDialog.show();
        }

        @Override
        public void setText(String text) {
            ShakeActivity.this.showMessage(text);
        }

        private View.OnClickListener tileClick(final FeedbackAttachment attachment) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index is looked up at tap time, so a tile still points at the right
                    // attachment after others are removed; an attachment no longer in the list
                    // gives -1.
                    feedbackPresenter.onAttachmentClicked(reportDraft.getState().getAttachments().indexOf(attachment));
                }
            };
        }

        private View.OnLongClickListener tileLongClick(final FeedbackAttachment attachment) {
            return new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    feedbackPresenter.onAttachmentLongPressed(reportDraft.getState().getAttachments().indexOf(attachment));
                    // Returning true consumes the long press, so no tap follows it.
                    return true;
                }
            };
        }
    }

    /**
     * The device and app details that go with the report, one line each.
     */
    private class Details implements BugReportView {
        /**
         * Grows line by line as ReportPresenter calls the methods below.
         */
        private final StringBuilder text = new StringBuilder();
        /**
         * Set by showAttachments and read by showDescription, which relies on it having been set
         * first.
         */
        private List<String> permissions;

        private void line(int label, String value) {
            // Example: the label "Locale" and the value "en_US" give the line "Locale: en_US" and
            // a line break.
            text.append(getString(label)).append(": ").append(value).append('\n');
        }

        @Override
        public void onBrandingLoaded(LocalBranding branding) {
        }

        @Override
        public void showWarning(String os) {
            line(R.string.shake_sdk_inspect_bug_os, os);
        }

        @Override
        public void showEmail(String appVersion) {
            line(R.string.shake_sdk_inspect_bug_app_version, appVersion);
        }

        @Override
        public void showError(String network) {
            line(R.string.shake_sdk_inspect_bug_network, network);
        }

        @Override
        public void showReference(String currentView) {
            line(R.string.shake_sdk_inspect_bug_current_view, currentView);
        }

        @Override
        public void showStatus(String locale) {
            line(R.string.shake_sdk_inspect_bug_locale, locale);
        }

        @Override
        public void showCategory(String memory) {
            line(R.string.shake_sdk_inspect_bug_memory, memory);
        }

        @Override
        public void showName(String appMemory) {
            line(R.string.shake_sdk_inspect_bug_app_memory, appMemory);
        }

        @Override
        public void showAssignee(String disk) {
            line(R.string.shake_sdk_inspect_bug_storage, disk);
        }

        @Override
        public void showPhone(String screen) {
            line(R.string.shake_sdk_inspect_bug_screen, screen);
        }

        @Override
        public void showTitle(String density) {
            line(R.string.shake_sdk_inspect_bug_density, density);
        }

        @Override
        public void showPriority(String sdkVersion) {
            line(R.string.shake_sdk_inspect_bug_sdk_version, sdkVersion);
        }

        @Override
        public void showLabel(String metadata) {
            // The metadata is trimmed so that its own trailing line breaks leave no empty lines.
            line(R.string.shake_sdk_inspect_bug_metadata, metadata.trim());
        }

        @Override
        public void showAttachments(List<String> grantedPermissions) {
            permissions = grantedPermissions;
        }

        @Override
        public void showDescription(String permissionsSummary) {
            text.append(permissionsSummary);
            // With no granted permission only the summary is written; with two, the line reads
            // summary: first, second.
            if (!permissions.isEmpty()) {
                text.append(": ").append(TextUtils.join(", ", permissions));
            }
            text.append('\n');
        }

        /**
         * The details are at hand at once: there is nothing to load or send here.
         */
        @Override
        public void showLoading() {
        }

        @Override
        public void hideLoading() {
        }

        @Override
        public void close() {
        }

        @Override
        public void setSendEnabled(boolean enabled) {
        }
    }

    /**
     * The report's texts in the user's language.
     */
    private class Texts implements DialogTextProvider {

        @Override
        public String getInvalidInputText() {
            // Each text is read when the presenter asks for it, so it follows the activity's
            // current locale.
            return getString(R.string.shake_sdk_invalid_input);
        }

        @Override
        public String getReadMoreText() {
            return getString(R.string.shake_sdk_read_more);
        }

        @Override
        public String getPickerFailedText() {
            return getString(R.string.shake_sdk_picker_failed);
        }

        @Override
        public String getBrowseFileText() {
            return getString(R.string.shake_sdk_browse_file_url);
        }

        @Override
        public String getSuggestToolTitle() {
            return getString(R.string.shake_sdk_suggest_tool_title);
        }

        @Override
        public String getSuggestToolMessage() {
            return getString(R.string.shake_sdk_suggest_tool_message);
        }

        @Override
        public String getInvalidAttachmentText() {
            return getString(R.string.shake_sdk_invalid_attachment);
        }

        @Override
        public String getUnsupportedAttachmentText() {
            return getString(R.string.shake_sdk_unsupported_attachment);
        }
    }

    /**
     * Empty before and during changes, so the listeners above override only afterTextChanged.
     */
    private abstract static class TextChanged implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    }
}
