package com.syvinor.shake.internal;

/**
 * What the user chooses in the report screen's sheets: the more-options sheet and the
 * delete-attachment confirmation.
 */
public interface FeedbackActions<V> {

    void onUploadLogClicked();

    void onReadMoreClicked();

    void onSuggestToolClicked();

    void onMoreOptionsCanceled();

    /**
     * The more-options sheet has closed; the pending-report indicator is refreshed.
     */
    void onToggleNotification();

    void onDeleteAttachmentCanceled();

    void onDeleteAttachmentConfirmed();
}
