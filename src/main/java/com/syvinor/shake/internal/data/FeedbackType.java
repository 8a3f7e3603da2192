/*
 * Three kinds of feedback, each pairing a lowercase key with a readable phrase. Only BUG has two
 * different strings, "bug" and "bug report".
 */
package com.syvinor.shake.internal.data;

public enum FeedbackType {
    BUG("bug", "bug report"),
    SUGGESTION("suggestion", "suggestion"),
    QUESTION("question", "question");

    private final String value;
    private final String uploadMessage;

    FeedbackType(String value, String uploadMessage) {
        this.value = value;
        this.uploadMessage = uploadMessage;
    }

    public String getValue() {
        return value;
    }

    public String getUploadMessage() {
        return uploadMessage;
    }
}
