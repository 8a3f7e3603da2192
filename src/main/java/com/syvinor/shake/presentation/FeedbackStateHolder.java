/*
 * Gives access to read and replace the current FeedbackState.
 */
package com.syvinor.shake.presentation;

public interface FeedbackStateHolder {

    FeedbackState getState();
    void setState(FeedbackState state);

}
