/*
 * Maps a network type string to translated text; ReportPresenter treats a null result as no
 * translation.
 */
package com.syvinor.shake.internal;

public interface Translator {
    String translate(String networkType);
}
