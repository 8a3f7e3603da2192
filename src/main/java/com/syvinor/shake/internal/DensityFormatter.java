/*
 * Single-method contract that turns an integer screen density into display text for
 * ReportPresenter.
 */
package com.syvinor.shake.internal;

public interface DensityFormatter {
    String formatDensity(int density);
}
