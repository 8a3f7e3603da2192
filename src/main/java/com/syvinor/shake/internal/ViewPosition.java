/*
 * Pairs a view and its window layout params with the view's on-screen position, which is read once
 * in the constructor. Later moves of the view are not reflected in x and y, so a new instance is
 * needed after the layout changes.
 */
package com.syvinor.shake.internal;

import android.view.View;
import android.view.WindowManager;

class ViewPosition {

    private final WindowManager.LayoutParams layoutParams;

    private final int x;
    private final int y;

    private final View view;

    ViewPosition(View view, WindowManager.LayoutParams layoutParams) {
        this.view = view;
        this.layoutParams = layoutParams;

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);

        this.x = loc[0];
        this.y = loc[1];
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public View getView() {
        return view;
    }
}
