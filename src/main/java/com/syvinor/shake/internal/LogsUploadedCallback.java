/*
 * Single-action callback; OverlayController's implementation shows an upload success bar.
 */
package com.syvinor.shake.internal;

public interface LogsUploadedCallback {

    void onAction();

}
