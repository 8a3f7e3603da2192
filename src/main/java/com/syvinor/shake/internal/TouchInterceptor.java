package com.syvinor.shake.internal;

/**
 * Handle for switching a touch listener on and off and for setting the edge-swipe listener it
 * calls.
 */
public interface TouchInterceptor {

    void disable();

    void addListener(EdgeSwipeListener.Listener listener);

    void enable();

}
