/*
 * Builds a new ScreenshotObserver on each call, from the stored context and its ContentResolver,
 * wired to the given listener.
 */
package com.syvinor.shake.internal;

import android.content.Context;

public class FilePickerFactory {
    private final Context appContext;

    public FilePickerFactory(Context context) {
        this.appContext = context;
    }

    public ScreenshotObserver createFilePicker(ScreenshotObserver.ScreenshotListener listener) {
        return new ScreenshotObserver(appContext, appContext.getContentResolver(), listener);
    }
}
