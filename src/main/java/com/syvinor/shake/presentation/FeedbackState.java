/*
 * Holds the mutable state of a feedback form: loading and sending flags, title, description,
 * attachments and the chosen feedback type. Only title and type have setters. The other fields are
 * fixed at construction, though callers can still change the contents of the returned attachments
 * list.
 */
package com.syvinor.shake.presentation;

import com.syvinor.shake.internal.FeedbackAttachment;
import com.syvinor.shake.internal.data.FeedbackType;

import java.util.ArrayList;
import java.util.List;

public class FeedbackState {

    private boolean loading;
    private String description;
    private String title;
    private final List<FeedbackAttachment> attachments;
    private FeedbackType feedbackType;
    private boolean sending;

    /**
     * Default state has empty title and description, an empty ArrayList, no type selected (null),
     * and both flags false.
     */
    public FeedbackState() {
        this.loading = false;
        this.sending = false;
        this.description = "";
        this.title = "";
        this.attachments = new ArrayList<>();
        this.feedbackType = null;
    }

    /**
     * The attachments list is stored as passed, not copied, so later changes the caller makes to
     * that list show up in this state.
     */
    public FeedbackState(boolean loading, String description, String title, List<FeedbackAttachment> attachments,
            FeedbackType feedbackType, boolean sending) {
        this.loading = loading;
        this.description = description;
        this.title = title;
        this.attachments = attachments;
        this.feedbackType = feedbackType;
        this.sending = sending;
    }

    /**
     * Returns the live list, so adding or removing items here changes this state.
     */
    public List<FeedbackAttachment> getAttachments() {
        return attachments;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public FeedbackType getFeedbackType() {
        return feedbackType;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isSending() {
        return sending;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFeedbackType(FeedbackType feedbackType) {
        this.feedbackType = feedbackType;
    }
}
