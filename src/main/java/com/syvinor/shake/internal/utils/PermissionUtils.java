/*
 * Checks and requests single runtime permissions and turns a permission name into a readable
 * label.
 */
package com.syvinor.shake.internal.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.syvinor.shake.internal.SdkState;

public class PermissionUtils {

    public static boolean isGranted(String permission) {
        // Needs SdkState's application to be set before it is called.
        return SdkState.getApplication().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission) {
        activity.requestPermissions(new String[]{permission}, 0);
    }

    /**
     * "android.permission.READ_EXTERNAL_STORAGE" becomes "Read external storage".
     */
    public static String toDisplayName(String permission) {
        // A name with no dot keeps its whole text, because lastIndexOf gives -1 and the cut then
        // starts at 0.
        String name = permission.substring(permission.lastIndexOf('.') + 1).replace('_', ' ').toLowerCase();
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
