/*
 * Static, process-wide holder for the current ShakeReportData, which FeedbackPresenter reads to
 * count attached files, plus a shared map of string extras.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.report.ShakeReportData;

import java.util.HashMap;
import java.util.Map;

public class ReportDataHolder {

    private static ShakeReportData reportData;
    /**
     * getExtraData returns this live map, so putExtra and direct edits by callers change the same
     * entries; a repeated key overwrites.
     */
    private static final Map<String, String> extraData = new HashMap<>();

    public static void setReportData(ShakeReportData reportData) {
        ReportDataHolder.reportData = reportData;
    }

    public static ShakeReportData getReportData() {
        return reportData;
    }

    public static Map<String, String> getExtraData() {
        return extraData;
    }

    public static void putExtra(String key, String value) {
        getExtraData().put(key, value);
    }

}
