/*
 * Unchecked exception carrying only a message; ScreenshotController catches it and then turns off
 * log inclusion.
 */
package com.syvinor.shake.internal;

public class CaptureException extends RuntimeException {

    public CaptureException(String msg) {
        super(msg);
    }

}
