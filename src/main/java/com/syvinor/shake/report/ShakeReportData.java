package com.syvinor.shake.report;

import java.util.List;

/**
 * Files the app adds to every report.
 */
public interface ShakeReportData {
    List<ShakeFile> attachedFiles();
}
