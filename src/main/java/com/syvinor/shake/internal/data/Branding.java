/*
 * Colour setting sent by the server and filled by Gson; it stays null when the response has no
 * highlighted_text_color.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * White-label settings as the server sends them.
 */
public class Branding implements Serializable {

    @Expose
    @SerializedName("highlighted_text_color")
    private String highlightedTextColor;

    public String getHighlightedTextColor() {
        return highlightedTextColor;
    }
}
