/*
 * Shows a floating bubble of report, screen-recording and screenshot buttons over an activity,
 * lets the user drag it, and passes clicks and its final position to a BubbleListener. The
 * constructor inflates the views and sets their visibility through updateButtons. attach adds the
 * bubble to the activity's WindowManager and restores a saved position given as screen fractions;
 * detach removes it. A single touch listener, shared by every button, separates taps from drags by
 * press length, moves the window by rewriting layoutParams, and reports the position as fractions
 * on release. attach must run before any touch, because that math reads the state attach sets.
 */
package com.syvinor.shake.internal.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.service.ScreenRecordingService;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.internal.utils.PrefsUtils;
import com.syvinor.shake.internal.utils.ServiceUtils;

public class ReportBubble {

    /**
     * Callbacks for the bubble. onPositionChanged gets the bubble's x and y as fractions of the
     * screen size, each clamped to 0..1.
     */
    public interface BubbleListener {
        void onRecordingClick();

        void onPositionChanged(float horizontal, float vertical);

        void onReportClick();
    }

    private Context context;
    /**
     * Starts as a raw 25 and is replaced in attach by 25dp converted to pixels. It is the inset
     * from the bottom-left corner when no position exists yet.
     */
    private int margin = 25;
    /**
     * Filled in attach. These scale saved fractions back to pixels, bound moveTo, and divide the
     * position reported on release.
     */
    private int screenWidth;
    private int screenHeight;

    private View rootView;
    private View container;
    private View reportButton;
    private View recordingButton;
    private ImageView recordingIcon;
    private View screenshotButton;
    private View divider;

    /**
     * With BOTTOM | START gravity, x counts right from the left edge and y counts up from the
     * bottom edge. It is null until the first attach, and createLayoutParams copies it from then
     * on.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * Measured once by the global layout listener in attach. Until then these are 0, so moveTo's
     * clamp subtracts nothing.
     */
    private int viewWidth;
    private int viewHeight;
    private WindowManager windowManager;

    /**
     * Difference between the window position and the finger at ACTION_DOWN, kept so the bubble
     * doesn't jump under the finger while dragging.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    private BubbleListener listener;
    /**
     * True while a drag has the bubble scaled up. setEnlarged uses it to skip repeated calls.
     */
    private boolean enlarged;
    /**
     * Set only after addView succeeds, and cleared only when removal succeeds.
     */
    private boolean attached;


    public ReportBubble(Context context, boolean reportEnabled, boolean recordingEnabled, boolean screenshotEnabled) {

        this.context = context;

        rootView = LayoutInflater.from(context).inflate(R.layout.shake_sdk_view_report_button, null);

        // Find child views of the inflated layout
        container = rootView.findViewById(R.id.container);
        reportButton = rootView.findViewById(R.id.report_button_container);
        recordingButton = rootView.findViewById(R.id.recording_button_container);
        recordingIcon = rootView.findViewById(R.id.image_recording_button);
        screenshotButton = rootView.findViewById(R.id.screenshot_button_container);
        divider = rootView.findViewById(R.id.divider);

        // Click and touch listeners are installed here, so the bubble reacts as soon as it is
        // attached.
        updateButtons(reportEnabled, recordingEnabled, screenshotEnabled);

        attached = false;
    }

    private int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    private int getScreenHeight(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return dm.heightPixels;
    }

    public void attach(Activity activity) {

        screenWidth = getScreenWidth(activity);
        screenHeight = getScreenHeight(activity);

        // Converts the margin to pixels for this device before createLayoutParams reads it.
        margin = (int) ViewUtils.dpToPx(activity, 25);
        // On the first attach layoutParams is still null, so the bubble starts at margin, margin.
        // On later attaches the previous position is copied.
        layoutParams = createLayoutParams();

        windowManager = activity.getWindowManager();

        // Show root view
        rootView.setVisibility(View.VISIBLE);

        windowManager.addView(rootView, layoutParams);

        // Clear button image backgrounds
        rootView.findViewById(R.id.image_report_button).setBackground(null);
        rootView.findViewById(R.id.image_recording_button).setBackground(null);

        // Restore saved bubble position
        float xPercent = PrefsUtils.getFloat(activity, "bubble_x_percent");
        float yPercent = PrefsUtils.getFloat(activity, "bubble_y_percent");
        // -1 in either preference counts as no saved position. Example: 0.5 and 0.25 on a
        // 1080x1920 screen give x 540 and y 480, which is 480px up from the bottom.
        if (xPercent != -1 && yPercent != -1) {
            moveTo((int) (screenWidth * xPercent), (int) (screenHeight * yPercent));
        }

        // Set background elevation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootView.setElevation(ViewUtils.dpToPx(rootView.getContext(), 4));
        }

        // The view has no size until its first layout pass, so the size is read here. The listener
        // removes itself so this runs only once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Save width and height of the view
                viewHeight = rootView.getHeight();
                viewWidth = rootView.getWidth();

                // If the view was not moved before, then place it according to layout param
                if (xPercent == -1 && yPercent == -1) {
                    // Clearing the field first makes createLayoutParams fall back to the margin
                    // corner instead of copying the current position.
                    layoutParams = null;
                    layoutParams = createLayoutParams();
                    // Update view after getting its height and width
                    windowManager.updateViewLayout(rootView, layoutParams);
                }

                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        attached = true;
    }

    /**
     * Takes the window manager from the given activity, so it should be the one that attach used.
     */
    public void detach(Activity activity) {
        windowManager = activity.getWindowManager();
        try {
            windowManager.removeViewImmediate(rootView);

            attached = false;
        } catch (IllegalArgumentException exception) {
            Logger.error("Cannot detach report bubble", exception);
        }
    }

    /**
     * The report button shows only when it is on and both recording and screenshot are off. The
     * shared touch listener is set on the root and on every button, so a drag can start on any of
     * them.
     */
    public void updateButtons(boolean reportEnabled, boolean recordingEnabled, boolean screenshotEnabled) {
        reportButton.setVisibility(reportEnabled && !recordingEnabled && !screenshotEnabled ? View.VISIBLE : View.GONE);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReportClick();
                }
            }
        });
        rootView.setOnTouchListener(touchListener);
        reportButton.setOnTouchListener(touchListener);

        recordingButton.setVisibility(recordingEnabled ? View.VISIBLE : View.GONE);

        // While the recording service runs and recording is enabled, the bubble shows a stop icon
        // on a red background. Otherwise it shows the start icon on the normal background.
        if (ServiceUtils.isServiceRunning(context, ScreenRecordingService.class) && recordingEnabled) {
            recordingIcon.setImageResource(R.drawable.shake_sdk_ic_recording_stop_icon);
            container.setBackgroundResource(R.drawable.shake_sdk_button_report_red_background);
        } else {
            recordingIcon.setImageResource(R.drawable.shake_sdk_ic_recording_start_icon);
            container.setBackgroundResource(R.drawable.shake_sdk_button_report_background);
        }

        recordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRecordingClick();
                }
            }
        });
        recordingButton.setOnTouchListener(touchListener);

        screenshotButton.setVisibility(screenshotEnabled ? View.VISIBLE : View.GONE);
        // Screenshot clicks go to onReportClick, the same callback as the report button.
        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReportClick();
                }
            }
        });
        screenshotButton.setOnTouchListener(touchListener);

        divider.setVisibility(reportButton.getVisibility() == View.VISIBLE && (recordingButton.getVisibility() == View.VISIBLE || screenshotButton.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
    }

    public boolean isAttached() {
        return attached;
    }

    public void setListener(BubbleListener listener) {
        this.listener = listener;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.BOTTOM | Gravity.START;

        if (layoutParams == null) {
            // Move button to bottom left corner
            params.x = params.y = margin;
        } else {
            params.x = layoutParams.x;
            params.y = layoutParams.y;
        }

        return params;
    }

    private void moveTo(int x, int y) {

        // Only values beyond the screen size are pulled back, to the edge minus the view's size.
        // Values at or below it, including negatives, are used as given.
        if (x > screenWidth) {
            layoutParams.x = screenWidth - viewWidth;
        } else {
            layoutParams.x = x;
        }

        if (y > screenHeight) {
            layoutParams.y = screenHeight - viewHeight;
        } else {
            layoutParams.y = y;
        }

        windowManager.updateViewLayout(rootView, layoutParams);
    }

    private void setEnlarged(boolean enlarged) {
        // Skipping a repeated value stops every ACTION_MOVE from growing the bubble by another 3%.
        if (this.enlarged == enlarged) {
            return;
        }

        // Grows the window to 103% of its current measured size while dragging. Example: 200px
        // wide becomes 206px. Going back to WRAP_CONTENT restores the natural size.
        layoutParams.width = enlarged ? (int) (rootView.getWidth() * 1.03) : ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = enlarged ? (int) (rootView.getHeight() * 1.03) : ViewGroup.LayoutParams.WRAP_CONTENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Raises the shadow from 4dp to 7dp while the bubble is lifted.
            int elevation = enlarged ? 7 : 4;
            rootView.setElevation(ViewUtils.dpToPx(rootView.getContext(), elevation));
        }

        windowManager.updateViewLayout(rootView, layoutParams);

        this.enlarged = enlarged;
    }

    /**
     * If no WindowManager is available, the metrics stay zero and the screen size reads as 0.
     */
    private DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
        }
        return metrics;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Time of the last ACTION_DOWN in ms. -1 means no press is in progress.
        private long downTime = -1;

        private boolean isShortPress() {
            // Presses shorter than 200ms are taps and longer ones are drags. A press of exactly
            // 200ms matches neither check.
            return downTime != -1 && System.currentTimeMillis() - downTime < 200;
        }

        private boolean isLongPress() {
            return downTime != -1 && System.currentTimeMillis() - downTime > 200;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Marking the view pressed lets the view's own handling treat a later
                    // ACTION_UP, if passed to it, as a click.
                    view.setPressed(true);
                    downTime = System.currentTimeMillis();
                    // Save offset between the bubble position and the touch position
                    touchOffsetX = layoutParams.x - event.getRawX();
                    // rawY grows downward but layoutParams.y grows upward from the bottom, so rawY
                    // is negated. Example: y 100 with the finger at rawY 1500 gives an offset of
                    // 1600.
                    touchOffsetY = layoutParams.y - event.getRawY() * -1;
                    // Returning true claims the gesture, so later MOVE and UP events reach this
                    // listener.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (isLongPress()) {
                        // Calculate new bubble position from the finger position and the saved offset
                        int destX = (int) (event.getRawX() + touchOffsetX);
                        // Continuing that example, moving the finger up to rawY 1400 gives destY =
                        // -1400 + 1600 = 200, so the bubble rises 100px along with the finger.
                        int destY = (int) ((event.getRawY() * -1) + touchOffsetY);
                        moveTo(destX, destY);
                        setEnlarged(true);
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    if (isShortPress()) {
                        // A tap returns false so the view's default handling gets the UP and can
                        // fire the click listeners set in updateButtons.
                        return false;
                    }

                    if (listener != null) {
                        // Example: x 540 on a 1080px screen reports 0.5. This is the same fraction
                        // form that attach reads back from preferences.
                        float x = layoutParams.x / (float) screenWidth;
                        float y = layoutParams.y / (float) screenHeight;

                        if (x > 1) {
                            x = 1;
                        }
                        if (x < 0) {
                            x = 0;
                        }

                        if (y > 1) {
                            y = 1;
                        }
                        if (y < 0) {
                            y = 0;
                        }

                        listener.onPositionChanged(x, y);
                    }

                    setEnlarged(false);
                    view.setPressed(false);
                    // Resetting to -1 makes both press checks false until the next ACTION_DOWN.
                    downTime = -1;

                    return true;
            }

            return false;
        }
    };

}
