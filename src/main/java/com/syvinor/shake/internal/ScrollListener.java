/*
 * Base gesture listener that reduces every scroll to a parameterless onScrolled call and reports
 * the scroll as consumed.
 */
package com.syvinor.shake.internal;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class ScrollListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        onScrolled();
        return true;
    }

    public abstract void onScrolled();
}
