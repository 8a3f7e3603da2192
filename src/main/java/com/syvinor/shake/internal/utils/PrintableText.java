package com.syvinor.shake.internal.utils;

/**
 * Tells text from binary content: text has no control characters other than tab and line breaks.
 */
public class PrintableText {

    public static boolean isPrintableText(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') || c == '\uFFFD') {
                return false;
            }
        }
        return true;
    }
}
