/*
 * Animates a LinearLayout's height to collapse or expand it, and a RelativeLayout's alpha to fade
 * it in, each over 200 ms with linear timing. Each method first measures or primes the view, then
 * starts a ValueAnimator. Its update listener writes a new height or alpha on every frame, and its
 * end listener sets the final state.
 */
package com.syvinor.shake.presentation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class ViewAnimations {

    public static void collapse(final LinearLayout view) {
        view.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Shrinks from the measured height down to 1 pixel rather than 0, then the end listener
        // hides the view.
        ValueAnimator anim = ValueAnimator.ofInt(view.getMeasuredHeight(), 1);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // ofInt yields boxed Integer values, which are unboxed into the layout height on
                // each frame.
                layoutParams.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The layout height is left at the last animated value, which is why expand resets
                // it to 0 before growing.
                view.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    public static void expand(final LinearLayout view) {
        view.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Captured before the height is zeroed, so it holds the full target size.
        final int height = view.getMeasuredHeight();

        // Start from zero height so the view grows into its measured size
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = 0;
        view.setVisibility(View.VISIBLE);

        // The update listener never reads this animator's values, only its fraction, so the range
        // given here has no effect on the heights set.
        ValueAnimator anim = ValueAnimator.ofInt(view.getMeasuredHeight(), height);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Scales the target by progress; for a measured height of 300 at fraction 0.5 this
                // gives 150.
                layoutParams.height = (int) (height * animation.getAnimatedFraction());
                view.setLayoutParams(layoutParams);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Returning to WRAP_CONTENT lets the view resize with later content changes
                // instead of staying at the final pixel height.
                view.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
        });
        anim.start();
    }

    public static void fadeIn(final RelativeLayout view) {
        // Alpha is set to 0 before the view becomes visible, so it never shows at full opacity
        // first. This also makes getAlpha below return 0.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);

        ValueAnimator anim = ValueAnimator.ofFloat(view.getAlpha(), 1f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(200);
        // The view stays visible but transparent for 500 ms before the fade starts.
        anim.setStartDelay(500);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The fraction maps directly to alpha; 100 ms into the fade this gives 0.5.
                view.setAlpha(animation.getAnimatedFraction());
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Pins alpha to exactly 1 once the fade ends.
                view.setAlpha(1f);
            }
        });
        anim.start();
    }

}
