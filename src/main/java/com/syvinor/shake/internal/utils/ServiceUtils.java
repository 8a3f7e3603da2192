/*
 * Two checks about the running app: whether an activity belongs to the SDK's package, judged by
 * its class name, and whether a service class has a running instance.
 */
package com.syvinor.shake.internal.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {

    /**
     * True for the SDK's own screens.
     */
    public static boolean isShakeActivity(Activity activity) {
        return activity != null && activity.getClass().getName().startsWith("com.syvinor.shake");
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
