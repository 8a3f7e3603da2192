package com.syvinor.shake.internal.utils;

import android.util.Log;

import com.syvinor.shake.LogLevel;
import com.syvinor.shake.internal.LogWriter;
import com.syvinor.shake.internal.ServiceRegistry;

/**
 * The SDK's own messages: in the system log under the tag "Shake", and, once the SDK has started,
 * in its log file, which the "upload logs" option sends to the report server.
 */
public class Logger {

    private static final String TAG = "Shake";

    /**
     * Set while a message is written, so that the log file's own errors are not written into it.
     */
    private static boolean writing;

    public static void debug(String message) {
        Log.d(TAG, message);
        write(LogLevel.DEBUG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
        write(LogLevel.INFO, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
        write(LogLevel.ERROR, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
        write(LogLevel.ERROR, message + ": " + throwable);
    }

    private static synchronized void write(LogLevel level, String message) {
        LogWriter writer = ServiceRegistry.getConfigProvider();
        if (writer == null || writing) {
            return;
        }
        writing = true;
        try {
            writer.writeLog(level, message);
        } finally {
            writing = false;
        }
    }
}
