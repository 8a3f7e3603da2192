/*
 * Helpers for empty checks and byte-limited UTF-8 cuts.
 */
package com.syvinor.shake.internal.utils;

import java.nio.charset.StandardCharsets;

public class StringUtils {

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Cuts the text so that its UTF-8 form has at most maxBytes bytes, never inside a character.
     */
    public static String truncateToBytes(String text, int maxBytes) {
        // When the text already fits it comes back unchanged, null included.
        if (text == null || text.getBytes(StandardCharsets.UTF_8).length <= maxBytes) {
            return text;
        }
        int bytes = 0;
        int end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            // Each code point is measured on its own, so a surrogate pair counts as one 4-byte
            // character: with maxBytes 5, "a😀b" keeps "a😀" (1 + 4 bytes) and drops "b".
            int size = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + size > maxBytes) {
                break;
            }
            bytes += size;
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }
}
