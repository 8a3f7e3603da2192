/*
 * Callback pair notified when something becomes shown and when it becomes hidden.
 */
package com.syvinor.shake.internal;

public interface VisibilityListener {

    void onShown();

    void onHidden();

}
