/*
 * Watches media-store changes and reports new screenshots. For a change URI under external images,
 * and only with read-storage permission, it queries the newest row and rebuilds a content URI from
 * its _ID. It then looks up that item's display name. If the name contains "screenshot" in any
 * case, the listener gets the URI on the main thread. The cursor is closed in a finally block on
 * every path.
 */
package com.syvinor.shake.internal;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.syvinor.shake.internal.utils.BitmapUtils;
import com.syvinor.shake.internal.utils.PermissionUtils;

/**
 * A ContentObserver which tracks when an image is added to
 * the content database
 */
public class MediaScreenshotObserver extends ContentObserver {

    /**
     * Used as the start of a regular expression in isScreenshotUri, so any URI that begins with
     * this string matches.
     */
    private static final String mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    /**
     * Only the _ID column is read from these results.
     */
    private final String[] projection = new String[]{"_id",
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns._ID};

    private final Context context;
    private final ContentResolver resolver;
    private final ScreenshotObserver.ScreenshotListener listener;

    public MediaScreenshotObserver(Context context, Handler handler, ContentResolver resolver,
                                   ScreenshotObserver.ScreenshotListener listener) {
        super(handler);
        this.context = context;
        this.resolver = resolver;
        this.listener = listener;
    }

    private boolean isScreenshotUri(Uri uri) {
        return uri.toString().matches(mediaUri + ".*");
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // Changes outside external images, or made while read permission is missing, are ignored.
        if (isScreenshotUri(uri) && PermissionUtils.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            handleMediaUri(uri);
        }
    }

    private void handleMediaUri(Uri uri) {
        Cursor cursor = null;
        try {
            // Sorting by DATE_ADDED descending lets moveToFirst pick the most recently added row.
            cursor = resolver.query(
                    uri, projection, null,
                    null, MediaStore.Images.Media.DATE_ADDED + " DESC");

            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                // The URI passed on is built from the row id, not from the URI the observer
                // received.
                Uri screenshotUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id);
                String name = BitmapUtils.getFileName(screenshotUri, context);
                // We want to check if a generated screenshot has 'screenshot' in the name
                if (isScreenshotName(name)) {
                    // Ensure that this gets called in the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScreenshot(screenshotUri.toString());
                        }
                    });
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isScreenshotName(String name) {
        return name.toLowerCase().contains("screenshot");
    }
}
