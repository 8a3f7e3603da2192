package com.syvinor.shake.internal.utils;

import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.File;

/**
 * Runs once the app is registered: clears what earlier sessions left in the SDK's storage
 * directory. Screenshots taken there are moved into their report's directory when a report is
 * stored, so what remains belongs to no report.
 */
public class BackgroundTask extends AsyncTask<Void, Void, Void> {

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
                BitmapUtils.delete(file);
            }
        }
        return null;
    }
}
