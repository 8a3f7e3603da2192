/*
 * Watches the external MediaStore images collection for changes and passes them to a listener
 * through MediaScreenshotObserver. Callbacks run on a dedicated HandlerThread, not the main
 * thread. The constructor starts that thread. unregister detaches the observer and quits the
 * thread, and a later register builds a new thread and observer before attaching again.
 */
package com.syvinor.shake.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

public class ScreenshotObserver {

    private final ContentResolver resolver;
    private final Context context;
    private final ScreenshotListener listener;
    private HandlerThread thread;
    private ContentObserver observer;

    public interface ScreenshotListener {
        void onScreenshot(String uri);
    }

    public ScreenshotObserver(Context context, ContentResolver resolver, ScreenshotListener listener) {
        // The thread starts in the constructor, so it runs even before register is first called.
        thread = new HandlerThread("ShootWatch");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        this.resolver = resolver;
        this.context = context;
        this.listener = listener;

        observer = new MediaScreenshotObserver(context, handler, resolver, listener);
    }

    public void register() {
        // A null thread means unregister already ran; a quit looper cannot be reused, so both
        // thread and observer are rebuilt.
        if (thread == null) {
            thread = new HandlerThread("ShootWatch");
            thread.start();
            observer = new MediaScreenshotObserver(context, new Handler(thread.getLooper()), resolver, listener);
        }
        // With notifyForDescendants true, changes to individual image rows under the collection
        // URI also reach the observer.
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void unregister() {
        resolver.unregisterContentObserver(observer);
        if (thread != null) {
            // quit discards messages still queued, so changes not yet handled are dropped.
            thread.quit();
            thread = null;
        }
    }
}
