/*
 * Screen contract for a bug report. The implementer receives each report field as a string,
 * loading and send-button state, warnings, errors and the attachment list, and, through
 * BrandingListener, branding updates.
 */
package com.syvinor.shake.internal;

import java.util.List;

public interface BugReportView extends BrandingListener {

    void showTitle(String title);

    void showDescription(String desc);

    void showStatus(String status);

    void showLabel(String label);

    void showCategory(String category);

    void showReference(String reference);

    void showPriority(String priority);

    void showName(String name);

    void showEmail(String email);

    void showPhone(String phone);

    void showAssignee(String assignee);

    void showLoading();

    void hideLoading();

    void close();

    void showWarning(String message);

    void setSendEnabled(boolean enabled);

    void showError(String message);

    void showAttachments(List<String> attachments);

}
