package com.syvinor.shake.internal.utils;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;

/**
 * Runs once the app is registered: clears what earlier sessions left in the SDK's storage
 * directory. Screenshots taken there are moved into their report's directory when a report is
 * stored, so what an earlier session left belongs to no report. Files of this session, such as
 * the screenshot of a report being written, stay.
 */
public class BackgroundTask extends AsyncTask<Void, Void, Void> {

    /**
     * When the app's process started; before API 24, when this class was first used.
     */
    private static final long SESSION_START = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
            : System.currentTimeMillis();

    private final File storageDir;
    private final Resources resources;

    public BackgroundTask(File storageDir, Resources resources) {
        this.storageDir = storageDir;
        this.resources = resources;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        File[] files = storageDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.lastModified() < SESSION_START) {
                    BitmapUtils.delete(file);
                }
            }
        }
        return null;
    }
}
