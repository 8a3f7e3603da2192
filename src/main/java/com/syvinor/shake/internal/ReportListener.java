/*
 * Callbacks for the stages of a report: start, cancel, dismiss, upload, and sending with a
 * description.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.ShakeReport;

public interface ReportListener {

    void onStart();

    void onCancel();

    void onDismiss();

    void onUpload();

    void onSend(String description);

    void onSendReport(String description, ShakeReport report);
}
