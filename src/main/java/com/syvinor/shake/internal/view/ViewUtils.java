/*
 * Static view helpers used by the SDK's UI: converting dp to pixels, loading drawables and colors
 * across API levels and tinting them, checking where a view is and whether it is visible, and
 * naming a touched view. getTouchEventProperty picks a label for a view in a fixed order: resource
 * id name, then content description, then text for a TextView, then hint for an EditText. It
 * returns that label with the kind of source it came from, or NONE when no label is found.
 */
package com.syvinor.shake.internal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvinor.shake.internal.data.TouchEvent;
import com.syvinor.shake.internal.data.TouchEvent.PropertyType;
import com.syvinor.shake.internal.utils.StringUtils;

public class ViewUtils {

    /**
     * True only when no view under rootView has the same id as viewToCheck. It matches by id, not
     * by the view instance.
     */
    public static boolean isViewMissing(View rootView, View viewToCheck) {
        return rootView.findViewById(viewToCheck.getId()) == null;
    }

    public static float dpToPx(Context context, float dp) {
        // Scales by density relative to 160dpi. Example: 25dp on a 480dpi screen is 25 * 3 = 75px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static Pair<TouchEvent.PropertyType, String> getTouchEventProperty(View view) {
        String name = null;
        PropertyType propertyType = PropertyType.NONE;

        try {
            // 1. Check for view id
            name = view.getResources().getResourceEntryName(view.getId());
            propertyType = resolvePropertyType(name, PropertyType.ID);
        } catch (Exception e) {
            // View name stays null
        }

        if (StringUtils.isNullOrEmpty(name)) {
            // 2. Check for content description
            name = (String) view.getContentDescription();
            propertyType = resolvePropertyType(name, PropertyType.CONTENT_DESCRIPTION);
        }

        if (StringUtils.isNullOrEmpty(name) && view instanceof TextView) {
            TextView textView = (TextView) view;
            // 3. Check for text
            name = textView.getText().toString();
            propertyType = resolvePropertyType(name, PropertyType.TEXT);

            // The hint is only checked for EditText, and only when its text is empty.
            if (StringUtils.isNullOrEmpty(name) && view instanceof EditText) {
                // 4. Check for hint
                name = (String) textView.getHint();
                propertyType = resolvePropertyType(name, PropertyType.HINT);
            }
        }

        return new Pair<>(propertyType, name);
    }

    private static PropertyType resolvePropertyType(String name, PropertyType target) {
        // A null or empty name always gives NONE, whatever source was tried.
        if (StringUtils.isNullOrEmpty(name)) {
            return PropertyType.NONE;
        }

        return target;
    }

    public static boolean isVisibleOnScreen(View view) {
        if (view == null) {
            return false;
        }

        // isShown is false if this view or any ancestor is not visible.
        if (!view.isShown()) {
            return false;
        }

        final Rect actualPosition = new Rect();
        view.getGlobalVisibleRect(actualPosition);

        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        final Rect screen = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        // The view counts as visible if any part of its visible rectangle overlaps the system
        // display bounds.
        return actualPosition.intersect(screen);
    }

    public static int getLocationY(View view) {
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        return position[1];
    }

    public static int getLocationX(View view) {
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        return position[0];
    }

    public static Drawable getDrawable2(Context context, int drawableResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(drawableResId);
        } else {
            return context.getResources().getDrawable(drawableResId);
        }
    }

    public static int getColor2(Context context, int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorResId);
        } else {
            return context.getResources().getColor(colorResId);
        }
    }

    public static Drawable getTintedDrawable(Context context, int drawableResId, int tintColor) {
        Drawable drawable = getDrawable2(context, drawableResId);
        // MULTIPLY tints the drawable's colors by tintColor instead of replacing them.
        drawable.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        return drawable;
    }

}
