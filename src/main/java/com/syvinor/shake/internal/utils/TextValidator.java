package com.syvinor.shake.internal.utils;

/**
 * A report's description must say something: whitespace alone is not accepted.
 */
public class TextValidator {

    public static boolean isValid(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
