package com.syvinor.shake.internal;

/**
 * The report screen's messages, in the user's language.
 */
public interface DialogTextProvider {

    String getInvalidInputText();

    String getReadMoreText();

    String getPickerFailedText();

    /**
     * The address the "browse files" help opens.
     */
    String getBrowseFileText();

    String getSuggestToolTitle();

    String getSuggestToolMessage();

    String getInvalidAttachmentText();

    String getUnsupportedAttachmentText();
}
