/*
 * Report kinds; the single constant MANUAL carries the string "manual", read through getValue().
 */
package com.syvinor.shake.report;

public enum ReportType {
    MANUAL("manual");

    private final String value;

    ReportType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
