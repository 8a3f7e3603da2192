/*
 * Assembles a ShakeReport from device data, library version data and attached files. The
 * with-methods store inputs and return the builder for chaining. withReportData filters the files
 * at once into the report. build copies every device and version field into the single report
 * object, then stamps the time, type, metadata and tags. Both deviceInfo and shakeInfo are
 * dereferenced in build, so both must be supplied before it is called.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.ShakeInfo;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.data.deviceinfo.DeviceInfo;
import com.syvinor.shake.internal.utils.TimestampUtils;
import com.syvinor.shake.report.ReportType;
import com.syvinor.shake.report.ShakeReportData;

import java.util.ArrayList;

public class ReportBuilder {

    private ShakeInfo shakeInfo;

    private DeviceInfo deviceInfo;

    /**
     * Created once per builder, so each build call fills and returns this same object.
     */
    private final ShakeReport report;

    /**
     * Looked up from ServiceRegistry once, when the builder is created.
     */
    private final AttachmentFilter localFileMapper;

    public ReportBuilder() {
        report = new ShakeReport();
        localFileMapper = ServiceRegistry.getAttachmentFilter();
    }

    public ReportBuilder withShakeInfo(ShakeInfo shakeInfo) {
        this.shakeInfo = shakeInfo;
        return this;
    }

    public ReportBuilder withDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    /**
     * A null data object or a null file list leaves the report's local files untouched; otherwise
     * only the files the filter returns are kept.
     */
    public ReportBuilder withReportData(ShakeReportData reportData) {
        if (reportData != null && reportData.attachedFiles() != null) {
            report.setLocalFiles(localFileMapper.filter(reportData.attachedFiles()));
        }

        return this;
    }

    /**
     * Calling build twice overwrites the fields on the same report and returns the same instance.
     */
    public ShakeReport build() {

        // The type is always MANUAL here, whatever data was supplied.
        report.setReportType(ReportType.MANUAL.getValue());

        report.setDevice(deviceInfo.getDevice());
        report.setOs(deviceInfo.getOS());
        report.setOsVersion(deviceInfo.getOSVersion());
        report.setBuildVersion(deviceInfo.getBuildVersion());
        report.setLocale(deviceInfo.getLocale());
        report.setTimezone(deviceInfo.getTimeZone());
        report.setAppVersion(deviceInfo.getAppVersion());
        report.setBatteryLevel(deviceInfo.getBatteryLevel());
        report.setBatteryStatus(deviceInfo.getBatteryStatus());
        report.setAvailableMemory(deviceInfo.getAvailableMemory());
        report.setUsedMemory(deviceInfo.getUsedMemory());
        report.setUsedAppMemory(deviceInfo.getAppUsedMemory());
        report.setUsedDiskSpace(deviceInfo.getUsedDiskSpace());
        report.setAvailableDiskSpace(deviceInfo.getAvailableDiskSpace());
        report.setOrientation(deviceInfo.getOrientation());
        report.setDensity(deviceInfo.getDensity());
        report.setScreenWidth(deviceInfo.getScreenWidth());
        report.setScreenHeight(deviceInfo.getScreenHeight());
        report.setNetworkName(deviceInfo.getSSID());
        report.setNetworkType(deviceInfo.getNetworkType());
        report.setAuthentication(deviceInfo.getAuthentication());
        report.setPermissions(deviceInfo.getPermissions());
        report.setIsPowerSaveModeEnabled(deviceInfo.isPowerSaveModeEnabled());

        // The reported time is the moment build runs, not when the inputs were gathered.
        report.setIssueReportedTime(TimestampUtils.formatTimestamp(System.currentTimeMillis()));

        report.setShakeAppVersion(shakeInfo.getVersionName());
        report.setShakeBuildVersion(shakeInfo.getVersionCode());
        report.setPlatform(shakeInfo.getPlatform());

        // Extra data is read from the static holder at build time, so later changes to it do not
        // reach this report.
        report.setMetadata(ReportDataHolder.getExtraData());

        // Tags are reset to a fresh empty list on every build.
        report.setTags(new ArrayList<>());

        return report;
    }

}
