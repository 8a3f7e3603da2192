/*
 * Callback given the new number of pending reports whenever ReportManager counts them again or
 * finishes an upload.
 */
package com.syvinor.shake.internal;

public interface ReportCountListener {

    void onReportCountChanged(int newCount);

}
