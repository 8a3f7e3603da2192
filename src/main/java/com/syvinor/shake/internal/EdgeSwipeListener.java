/*
 * Recognizes a fast horizontal fling that starts at the right edge of the screen and reports it to
 * one registered Listener. The view's touch events are passed straight to a GestureDetector, and
 * the inner gesture listener applies the distance, direction, speed and edge checks. Screen width
 * comes from DeviceInfo as a string and is parsed on every fling.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.syvinor.shake.internal.data.deviceinfo.DeviceInfo;
import com.syvinor.shake.internal.utils.Logger;

public class EdgeSwipeListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private Listener listener;
    private final DeviceInfo deviceInfo;

    public EdgeSwipeListener(Context context) {
        // The inner listener reads the outer listener field on each fling, so setListener may be
        // called before or after construction.
        gestureDetector = new GestureDetector(context, new EdgeSwipeGestureListener());
        deviceInfo = new DeviceInfo(context);
    }

    private final class EdgeSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Claiming the down event makes GestureDetector keep tracking the gesture; returning
            // false here would mean onFling is never called.
            return true;
        }

        @Override
        public boolean onFling(
                MotionEvent e1,
                MotionEvent e2,
                float velocityX,
                float velocityY
        ) {
            // Either event can be null, so the fling is logged and left unhandled rather than
            // dereferenced.
            if (e1 == null || e2 == null) {
                Logger.error(
                    "Right edge pan failed because one of motion events is null; " +
                    "e1 is null = " + (e1 == null) + ", e2 is null = " + (e2 == null)
                );
                return false;
            }

            // Raw X is in screen coordinates, so this is the start point's distance from the right
            // screen edge; with width "1080" and raw X 1050 it is 30, which passes the 40 pixel
            // limit.
            double distanceToRightEdge =
                Double.parseDouble(deviceInfo.getScreenWidth()) - e1.getRawX();

            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();

            // All four must hold: mostly horizontal, more than 500 pixels of travel, speed above
            // 100, and a start within 40 pixels of the edge. The absolute values accept travel in
            // either direction, e.g. deltaX -600, deltaY 50, velocityX -900.
            if (Math.abs(deltaX) > Math.abs(deltaY)
                    && Math.abs(deltaX) > 500
                    && Math.abs(velocityX) > 100
                    && distanceToRightEdge <= 40
            ) {
                // With no listener set, a matching fling is still reported as handled.
                if (listener != null) {
                    listener.onEdgeSwipe();
                }

                return true;
            }

            return false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result tells the view whether this touch was consumed.
        return gestureDetector.onTouchEvent(event);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onEdgeSwipe();
    }
}
