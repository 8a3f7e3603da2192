/*
 * Reads and writes single values in one private SharedPreferences file; each getter supplies a
 * fixed default and each setter saves with apply.
 */
package com.syvinor.shake.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's private preferences. Numbers read as -1 and booleans as false when never written.
 */
public class PrefsUtils {

    private static SharedPreferences prefs(Context context) {
        // Looked up on every call; the system keeps one instance per file name in a process, so
        // every method here uses the same store.
        return context.getSharedPreferences("shake_sdk_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Null when the key was never written, which ListPreferences reads as an empty list.
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // apply changes memory at once and writes to disk in the background, so a read right after
        // sees the new value, but the write may be lost if the process dies first.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, -1);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, -1);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static float getFloat(Context context, String key) {
        return prefs(context).getFloat(key, -1);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }
}
