package com.syvinor.shake.internal.data;

/**
 * A black-box sample stamped with the time it was taken.
 */
public interface TimeOccurred {
    String getTimeOccurred();
}
