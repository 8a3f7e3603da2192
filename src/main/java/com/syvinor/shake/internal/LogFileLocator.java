package com.syvinor.shake.internal;

import android.content.Context;

import java.io.File;

/**
 * The SDK's own log file, in the app's private files.
 */
public class LogFileLocator {

    public static File getLogFile(Context context) {
        return new File(context.getFilesDir(), "shake_log.txt");
    }
}
