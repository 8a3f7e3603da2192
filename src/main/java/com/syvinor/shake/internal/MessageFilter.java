/*
 * Contract for deciding whether a text is allowed and whether it is denied.
 */
package com.syvinor.shake.internal;

public interface MessageFilter {

    boolean isAllowed(String text);

    boolean isDenied(String text);

}
