package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.presentation.FeedbackState;
import com.syvinor.shake.presentation.FeedbackStateHolder;

/**
 * Mutable holder for a report being composed. The constructor sets nothing, so report, subject and
 * comment start null and both include flags start false until set.
 */
public class ReportDraft implements UserStorage, FeedbackStateHolder {

    private ShakeReport report;

    private String subject;
    private String comment;

    private boolean includeScreenshot;

    private boolean includeLogs;

    public ReportDraft() {
    }

    public void setReport(ShakeReport report) {
        this.report = report;
    }

    public void setIncludeLogs(boolean includeLogs) {
        this.includeLogs = includeLogs;
    }

    public ShakeReport getReport() {
        return report;
    }

    public boolean isIncludeScreenshot() {
        return includeScreenshot;
    }

    public boolean isIncludeLogs() {
        return includeLogs;
    }

    public void setIncludeScreenshot(boolean includeScreenshot) {
        this.includeScreenshot = includeScreenshot;
    }

    public String getSubject() {
        return subject;
    }

    public String getComment() {
        return comment;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * As UserStorage, the draft keeps the screenshot path of the report being composed in subject
     * and its video path in comment; the launcher hands both to the report screen.
     */
    @Override
    public String getScreenshotPath() {
        return subject;
    }

    @Override
    public void setScreenshotPath(String path) {
        this.subject = path;
    }

    @Override
    public String getVideoPath() {
        return comment;
    }

    @Override
    public String updateVideoPath(String path) {
        this.comment = path;
        return path;
    }

    /**
     * As FeedbackStateHolder, the draft keeps what the user wrote and attached in the report screen
     * until the report is sent, also while the screen is closed to take another screenshot.
     */
    private FeedbackState state = new FeedbackState();

    @Override
    public FeedbackState getState() {
        return state;
    }

    @Override
    public void setState(FeedbackState state) {
        this.state = state;
    }
}
