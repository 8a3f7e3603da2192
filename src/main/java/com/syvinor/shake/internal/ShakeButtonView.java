/*
 * Contract for the floating button view that ShakeButtonPresenter attaches, moves and detaches,
 * and that it wires to a click listener.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.view.ReportBubble;

public interface ShakeButtonView {

    void detach();

    void attach(boolean showReport, boolean showRecording, boolean showScreenshot);

    void setListener(ReportBubble.BubbleListener listener);

    void moveTo(float x, float y);

    boolean isAttached();

    boolean canAttach(boolean showReport, boolean showRecording, boolean showScreenshot);

}
