package com.syvinor.shake.internal;

import com.syvinor.shake.internal.utils.TimestampUtils;

/**
 * Supplies the current wall-clock time, read from System.currentTimeMillis, as a string formatted
 * by TimestampUtils.
 */
public class SystemTimestampProvider implements TimestampSource {

    @Override
    public String getTimestamp() {
        return TimestampUtils.formatTimestamp(System.currentTimeMillis());
    }

}
