/*
 * Supplies the text for the bug inspection screen by resolving fixed string resources through the
 * given Context, so each result follows that context's current locale and configuration. Methods
 * with parameters pass them to getString as format arguments, in the order received. Method names
 * do not match the resource names; the resource id in each body decides which text comes back.
 */
package com.syvinor.shake.internal;

import android.content.Context;

import com.syvinor.shake.R;

public class InspectBugStrings implements StringProvider {

    private final Context context;

    public InspectBugStrings(Context context) {
        this.context = context;
    }

    @Override
    public String formatText(String str1, String str2) {
        return context.getString(R.string.shake_sdk_inspect_bug_resolution_placeholder, str1, str2);
    }

    @Override
    public String getLocalizedText(String text) {
        return context.getString(R.string.shake_sdk_inspect_bug_cellular_placeholder, text);
    }

    @Override
    public String getFallbackText() {
        return context.getString(R.string.shake_sdk_inspect_bug_all_dangerous_permissions_description);
    }

    @Override
    public String getLabel() {
        return context.getString(R.string.shake_sdk_inspect_bug_other_dangerous_permissions_description);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.shake_sdk_inspect_bug_ssid_unknown);
    }

    @Override
    public String formatMetrics(long p1, double p2, double p3) {
        // The resource's format specifiers must accept a long and then two doubles, in this order;
        // a mismatch makes getString throw an IllegalFormatException.
        return context.getString(R.string.shake_sdk_inspect_bug_used_storage_placeholder, p1, p2, p3);
    }

    @Override
    public String formatLocalizedText(String locale, String description) {
        return context.getString(R.string.shake_sdk_inspect_bug_os_placeholder, locale, description);
    }

    @Override
    public String formatFallbackText(String title, String description) {
        return context.getString(R.string.shake_sdk_inspect_bug_app_version_placeholder, title, description);
    }

    @Override
    public String getTextById(int resId) {
        return context.getString(R.string.shake_sdk_inspect_bug_memory_used_by_app_placeholder, resId);
    }

    @Override
    public String getDefaultText() {
        return context.getString(R.string.shake_sdk_inspect_bug_metadata_not_enabled);
    }

    @Override
    public String formatDuration(long p1, int p2, long p3) {
        // The arguments are a long, an int and a long, and the placeholder string must accept
        // those types in that order.
        return context.getString(R.string.shake_sdk_inspect_bug_memory_usage_placeholder, p1, p2, p3);
    }

    @Override
    public String getTextByKey(String key) {
        return context.getString(R.string.shake_sdk_inspect_bug_wifi_placeholder, key);
    }

    @Override
    public String getText() {
        return context.getString(R.string.shake_sdk_inspect_bug_offline_placeholder);
    }

}
