/*
 * Stores typed lists as JSON strings in the SDK's preferences and reads each back as a new
 * CopyOnWriteArrayList; a key never written, or written empty, loads as an empty list.
 */
package com.syvinor.shake.internal.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lists kept as JSON in the SDK's preferences.
 */
public class ListPreferences {

    private static final Gson gson = new Gson();

    public static <T> CopyOnWriteArrayList<T> loadList(Context context, String key, Class<T> type) {
        String json = PrefsUtils.getString(context, key);
        // The type List<type> is built at run time because T alone is erased, and Gson would not
        // otherwise know what the elements are.
        List<T> list = StringUtils.isNullOrEmpty(json) ? null
                : gson.<List<T>>fromJson(json, TypeToken.getParameterized(List.class, type).getType());
        return list == null ? new CopyOnWriteArrayList<T>() : new CopyOnWriteArrayList<>(list);
    }

    public static <T> void saveList(Context context, List<T> list, String key) {
        PrefsUtils.putString(context, key, gson.toJson(list));
    }
}
