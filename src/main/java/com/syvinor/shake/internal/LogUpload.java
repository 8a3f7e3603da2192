package com.syvinor.shake.internal;

/**
 * Callbacks of a log upload.
 */
public class LogUpload {

    public interface Listener {
        void onFinished();
    }
}
