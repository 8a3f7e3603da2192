package com.syvinor.shake.internal.utils;

import android.util.Log;

/**
 * The SDK's own messages, in the system log under the tag "Shake".
 */
public class Logger {

    private static final String TAG = "Shake";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
