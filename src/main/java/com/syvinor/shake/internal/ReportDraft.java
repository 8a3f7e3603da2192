package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.ShakeReport;

/**
 * Mutable holder for a report being composed. The constructor sets nothing, so report, subject and
 * comment start null and both include flags start false until set.
 */
public class ReportDraft {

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

}
