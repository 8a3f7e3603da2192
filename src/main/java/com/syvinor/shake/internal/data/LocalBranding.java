package com.syvinor.shake.internal.data;

import java.io.Serializable;

/**
 * Branding colours kept on the device; colours are Color.parseColor strings.
 */
public class LocalBranding implements Serializable {

    private final String highlightedTextColor;

    public LocalBranding(String highlightedTextColor) {
        this.highlightedTextColor = highlightedTextColor;
    }

    public String getHighlightedTextColor() {
        return highlightedTextColor;
    }
}
