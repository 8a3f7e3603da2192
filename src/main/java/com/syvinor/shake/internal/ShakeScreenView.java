/*
 * Contract for the feedback screen a presenter drives: showing state, messages and dialogs,
 * managing attachments, form fields and controls, and closing; it also receives branding callbacks
 * through BrandingListener.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.presentation.FeedbackState;

public interface ShakeScreenView extends BrandingListener {

    void showScreen(FeedbackState state);

    void showMessage(String message);

    void showInfo(String title, String message);

    void showConfirmation(String title, String message, String primaryButtonText);

    void setLoading(boolean isLoading);

    void dismiss();

    void selectTab(int tabIndex);

    /**
     * removeAttachment and addAttachment take a FeedbackAttachment, the same type that
     * AttachmentViewHelper turns into a tile.
     */
    void removeAttachment(FeedbackAttachment attachment);

    void setButtonEnabled(boolean enabled);

    void close();

    void showAttachmentPreview(FeedbackAttachment attachment);

    void setSendEnabled(boolean enabled);

    void clearFields();

    void setTitle(String title);

    void setVisible(boolean isVisible);

    void addAttachment(FeedbackAttachment attachment);

    void showError(String errorMessage);

    void refresh();

    void showEmptyState();

    void scrollToTop();

    void hideKeyboard();

    void openUrl(String url);

    void finishActivity();

    void showSuccess();

    void reset();

    void setText(String text);

}
