/*
 * Callback contract with one hook for dismissal and one for acceptance.
 */
package com.syvinor.shake.internal;

public interface ActionCallback {

    void onDismissed();

    void onAccepted();
}
