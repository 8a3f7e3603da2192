/*
 * Finds window roots by reading the WindowManagerGlobal singleton through reflection and keeps
 * those that share the activity's application window token. Each kept root is paired with its
 * layout params.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.syvinor.shake.internal.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The window roots of an activity in drawing order: its own window, then its dialogs and popups.
 * They are read from the process's window list; if that can't be read, only the activity's own
 * window is returned.
 */
public class WindowLayerProvider {

    public static List<ViewPosition> getLayers(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        List<ViewPosition> layers = new ArrayList<>();
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Method getInstance = globalClass.getMethod("getInstance");
            Object global = getInstance.invoke(null);
            // mViews and mParams are parallel lists, so entry i of one belongs to entry i of the
            // other.
            List<?> views = (List<?>) readField(globalClass, global, "mViews");
            List<?> params = (List<?>) readField(globalClass, global, "mParams");
            IBinder token = decorView.getApplicationWindowToken();
            for (int i = 0; i < views.size(); i++) {
                View view = (View) views.get(i);
                // A window counts when it is shown and has nonzero width, and it is either the
                // activity's own decor or has the same application window token. With no token,
                // only the decor can match.
                if (view.getVisibility() == View.VISIBLE && view.isShown() && view.getWidth() > 0
                        && (view == decorView || (token != null && view.getApplicationWindowToken() == token))) {
                    layers.add(new ViewPosition(view, (WindowManager.LayoutParams) params.get(i)));
                }
            }
        } catch (Exception e) {
            Logger.error("Reading the window list failed", e);
            // Partial results are thrown away, so a failed read falls back to the decor alone
            // rather than returning a cut-short list.
            layers.clear();
        }
        // This also covers the case where nothing matched, so the result always has at least one
        // entry.
        if (layers.isEmpty()) {
            layers.add(new ViewPosition(decorView, activity.getWindow().getAttributes()));
        }
        return layers;
    }

    private static Object readField(Class<?> owner, Object instance, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }
}
