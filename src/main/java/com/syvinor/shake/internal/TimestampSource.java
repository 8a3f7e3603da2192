package com.syvinor.shake.internal;

/**
 * Returns the current timestamp as a string; SystemTimestampProvider reads it from the system
 * clock.
 */
public interface TimestampSource {

    String getTimestamp();

}
