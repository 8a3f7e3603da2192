/*
 * Converts between a string-to-string map and JSON text with a Gson the caller supplies; reading
 * never returns null.
 */
package com.syvinor.shake.internal.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class JsonUtils {

    public static String mapToJson(Gson gson, Map<String, String> map) {
        return gson.toJson(map);
    }

    /**
     * Always a new mutable map; empty for null or empty text.
     */
    public static Map<String, String> jsonToMap(Gson gson, String json) {
        // The TypeToken asks Gson for a HashMap, so the result can be changed by the caller.
        Map<String, String> map = StringUtils.isNullOrEmpty(json) ? null
                : gson.<Map<String, String>>fromJson(json, new TypeToken<HashMap<String, String>>() {
                }.getType());
        return map == null ? new HashMap<String, String>() : map;
    }
}
