/*
 * Contract for getting display text: fixed getters, lookups by numeric id or string key, and
 * formatters that build text from two strings or from numeric values.
 */
package com.syvinor.shake.internal;

public interface StringProvider {

    String getTitle();

    String getText();

    String getLabel();

    String formatText(String first, String second);

    String formatLocalizedText(String first, String second);

    String formatFallbackText(String first, String second);

    String formatMetrics(long value, double promIndex, double hours);

    String formatDuration(long first, int count, long second);

    String getTextById(int id);

    String getTextByKey(String key);

    String getLocalizedText(String key);

    String getFallbackText();

    String getDefaultText();
}
