package com.syvinor.shake.internal.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps of the form 2024-01-31T13:45:10.123+0000, always in UTC so that they sort as text.
 */
public class TimestampUtils {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatTimestamp(long millis) {
        return format().format(new Date(millis));
    }

    public static String getCurrentTimestamp() {
        return formatTimestamp(System.currentTimeMillis());
    }

    /**
     * Returns 0 for text that isn't a timestamp of this form.
     */
    public static long parseTimestamp(String timestamp) {
        try {
            return format().parse(timestamp).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }
}
