/*
 * Shows a full-width confirmation bar along the bottom of an activity's window, with a tinted
 * check icon and a message, dims the content behind it, then fades it out and removes it. show
 * adds the view and sets it up, then starts scheduleHide. About 2000ms later the bar fades over
 * 300ms, and dismiss removes it 100ms after that, around 2400ms after show. The activity is held
 * through a WeakReference, so dismiss only removes the view if that activity still exists.
 */
package com.syvinor.shake.internal.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.SdkState;
import com.syvinor.shake.internal.data.LocalBranding;
import com.syvinor.shake.internal.utils.AutoResizeTextView;

import java.lang.ref.WeakReference;

public class UploadSuccessBar {

    private final int screenHeight;
    private final ImageView doneIcon;
    private final View rootView;
    private WeakReference<Activity> activityRef;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Inflates once. Each show attaches this same view again.
     */
    public UploadSuccessBar(Context context) {
        this.screenHeight = getScreenHeight(context);

        this.rootView = LayoutInflater.from(context).inflate(R.layout.shake_sdk_log_uploaded_successfully_bar, null);
        this.doneIcon = rootView.findViewById(R.id.done_icon);
    }

    private int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);

        return displayMetrics.heightPixels;
    }

    private DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(displayMetrics);
        }

        return displayMetrics;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        // Full width and a fixed 51dp high. FLAG_NOT_FOCUSABLE leaves key input with the
        // activity's own window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                (int) ViewUtils.dpToPx(rootView.getContext(), 51),
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Along the bottom edge of the screen.
        params.gravity = Gravity.BOTTOM | Gravity.START;
        params.x = 0;
        params.y = 0;

        return params;
    }

    private void dismiss() {
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the activity was collected before the delay ran out, removal is skipped.
                Activity activity = activityRef.get();
                if (activity != null) {
                    UploadSuccessBar.this.windowManager = activity.getWindowManager();
                    windowManager.removeView(rootView);
                }
            }
        }, 100);
    }

    public void show(Activity activity) {
        // Kept weakly so the delayed removal can check whether the activity still exists.
        this.activityRef = new WeakReference<>(activity);
        this.layoutParams = createLayoutParams();
        this.windowManager = activity.getWindowManager();

        windowManager.addView(rootView, layoutParams);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        // Uses the theme's standard dim amount so the dimming behind the bar matches the
        // activity's dialogs.
        theme.resolveAttribute(android.R.attr.backgroundDimAmount, typedValue, true);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float dimAmount = typedValue.getFloat();
        // Reads the parameters attached to the view during addView and adds FLAG_DIM_BEHIND, so
        // the window behind the bar is dimmed.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = dimAmount;
        windowManager.updateViewLayout(rootView, params);

        // Animated check icon on Lollipop and later, and a static one before.
        int doneIconRes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.drawable.shake_sdk_ic_check_circle_animated : R.drawable.shake_sdk_ic_check_circle;

        LocalBranding branding = SdkState.getBranding();

        // A branding color comes from a string and Color.parseColor throws
        // IllegalArgumentException if it can't parse it. Without branding, the SDK link color is
        // used.
        int color = branding != null
                ? Color.parseColor(branding.getHighlightedTextColor())
                : activity.getResources().getColor(R.color.shake_sdk_text_color_link);

        Drawable icon = ViewUtils.getTintedDrawable(activity, doneIconRes, color);

        doneIcon.setImageDrawable(icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && doneIcon.getDrawable() instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) doneIcon.getDrawable()).start();
        }

        AutoResizeTextView messageAutoResizeTextLayout = rootView.findViewById(R.id.message);
        messageAutoResizeTextLayout.setMinTextSize(ViewUtils.dpToPx(activity, 10));
        // Whenever the message shrinks its text to fit, the second text view is set to the same
        // pixel size so both lines match. Text won't go below 10dp.
        messageAutoResizeTextLayout.setListener(new AutoResizeTextView.OnTextResizeListener() {
            @Override
            public void onTextResize(TextView textView, float oldTextSize, float newTextSize) {
                ShakeTextView secondMessage = rootView.findViewById(R.id.done);
                secondMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            }
        });

        scheduleHide();
    }

    private void scheduleHide() {
        this.rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reset elevation before starting the fade out animation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Drops the shadow first so it doesn't remain visible while the bar fades.
                    rootView.setElevation(0);
                }

                rootView.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                UploadSuccessBar.this.dismiss();
                            }
                        })
                        .start();
            }
        }, 2000);
    }

}
