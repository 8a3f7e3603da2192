/*
 * Contract for launching the Shake screen and reporting which activity is in front.
 */
package com.syvinor.shake.internal;

public interface CurrentActivityInfo {
    void launch();
    String getActivityName();
    boolean isShakeActivityShown();
}
