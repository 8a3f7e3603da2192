/*
 * Holds the whole report as plain fields, each filled through its own setter, with no checks and
 * no derived values. Gson reads the @Expose fields under their snake_case names. The local
 * screenshot, video and file fields have no @Expose, and each has an exposed counterpart holding a
 * server URL. Because the class is Serializable, Java serialization keeps every non-transient
 * field, the local ones included.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.syvinor.shake.report.ShakeFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A bug report: device state at the time of the report, the user's text, the activity history and
 * the files. Local paths are kept on the device only; the server gets the exposed fields.
 */
public class ShakeReport implements Serializable {

    /**
     * Some fields, such as this one, device and timezone, have only a setter, so in the code shown
     * only serialization reads them.
     */
    @Expose
    @SerializedName("report_type")
    private String reportType;

    @Expose
    @SerializedName("device")
    private String device;

    @Expose
    @SerializedName("os")
    private String os;

    @Expose
    @SerializedName("os_version")
    private String osVersion;

    @Expose
    @SerializedName("build_version")
    private String buildVersion;

    @Expose
    @SerializedName("locale")
    private String locale;

    @Expose
    @SerializedName("timezone")
    private String timezone;

    @Expose
    @SerializedName("app_version")
    private String appVersion;

    /**
     * Primitive fields like this one, the memory and disk sizes, density and the power-save flag
     * are written as 0 or false when never set. A null string, by contrast, is left out under
     * Gson's default of skipping nulls.
     */
    @Expose
    @SerializedName("battery_level")
    private float batteryLevel;

    @Expose
    @SerializedName("battery_status")
    private String batteryStatus;

    @Expose
    @SerializedName("available_memory")
    private long availableMemory;

    @Expose
    @SerializedName("used_memory")
    private long usedMemory;

    @Expose
    @SerializedName("used_app_memory")
    private long usedAppMemory;

    @Expose
    @SerializedName("used_disk_space")
    private long usedDiskSpace;

    @Expose
    @SerializedName("available_disk_space")
    private long availableDiskSpace;

    @Expose
    @SerializedName("orientation")
    private String orientation;

    @Expose
    @SerializedName("density")
    private int density;

    /**
     * Screen width and height are strings, while density is an int, so the setters take their
     * values in those forms.
     */
    @Expose
    @SerializedName("screen_width")
    private String screenWidth;

    @Expose
    @SerializedName("screen_height")
    private String screenHeight;

    @Expose
    @SerializedName("network_name")
    private String networkName;

    @Expose
    @SerializedName("network_type")
    private String networkType;

    @Expose
    @SerializedName("authentication")
    private String authentication;

    /**
     * Has no initial value, so getPermissions returns null until setPermissions is called, unlike
     * tags and the file lists.
     */
    @Expose
    @SerializedName("permissions")
    private List<Permission> permissions;

    @Expose
    @SerializedName("is_power_save_mode_enabled")
    private boolean isPowerSaveModeEnabled;

    @Expose
    @SerializedName("issue_reported_time")
    private String issueReportedTime;

    @Expose
    @SerializedName("shake_app_version")
    private String shakeAppVersion;

    @Expose
    @SerializedName("shake_build_version")
    private String shakeBuildVersion;

    @Expose
    @SerializedName("platform")
    private String platform;

    /**
     * Also starts as null, so callers of getMetadata must allow for a null map until setMetadata
     * runs.
     */
    @Expose
    @SerializedName("metadata")
    private Map<String, String> metadata;

    /**
     * Starts as an empty mutable list, so getTags().add works without a prior setTags; setTags
     * replaces the list as a whole.
     */
    @Expose
    @SerializedName("tags")
    private List<String> tags = new ArrayList<>();

    @Expose
    @SerializedName("black_box")
    private BlackBox blackBox;

    /**
     * Log is not imported, so by Java's rules it names the Log type of this data package.
     */
    @Expose
    @SerializedName("log")
    private Log log;

    @Expose
    @SerializedName("current_view")
    private String currentView;

    private String localScreenshot;

    private String localVideo;

    @Expose
    @SerializedName("screenshot_url")
    private String remoteScreenshot;

    @Expose
    @SerializedName("video_url")
    private String remoteVideo;

    /**
     * Holds the public ShakeFile objects for files still on the device; the server gets only the
     * exposed remoteFiles list.
     */
    private List<ShakeFile> localFiles = new ArrayList<>();

    /**
     * Written by Gson as files; each entry holds only the server URL of an uploaded file.
     */
    @Expose
    @SerializedName("files")
    private List<RemoteShakeFile> remoteFiles = new ArrayList<>();

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("tester_email")
    private String testerEmail;

    @Expose
    @SerializedName("feedback_type")
    private String feedbackType;

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public long getAvailableMemory() {
        return availableMemory;
    }

    public void setAvailableMemory(long availableMemory) {
        this.availableMemory = availableMemory;
    }

    public long getUsedMemory() {
        return usedMemory;
    }

    public void setUsedMemory(long usedMemory) {
        this.usedMemory = usedMemory;
    }

    public long getUsedAppMemory() {
        return usedAppMemory;
    }

    public void setUsedAppMemory(long usedAppMemory) {
        this.usedAppMemory = usedAppMemory;
    }

    public long getUsedDiskSpace() {
        return usedDiskSpace;
    }

    public void setUsedDiskSpace(long usedDiskSpace) {
        this.usedDiskSpace = usedDiskSpace;
    }

    public long getAvailableDiskSpace() {
        return availableDiskSpace;
    }

    public void setAvailableDiskSpace(long availableDiskSpace) {
        this.availableDiskSpace = availableDiskSpace;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public int getDensity() {
        return density;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public String getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(String screenWidth) {
        this.screenWidth = screenWidth;
    }

    public String getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(String screenHeight) {
        this.screenHeight = screenHeight;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    /**
     * The setter name keeps the "is" prefix of the field, so it is setIsPowerSaveModeEnabled and
     * not setPowerSaveModeEnabled.
     */
    public void setIsPowerSaveModeEnabled(boolean isPowerSaveModeEnabled) {
        this.isPowerSaveModeEnabled = isPowerSaveModeEnabled;
    }

    public void setIssueReportedTime(String issueReportedTime) {
        this.issueReportedTime = issueReportedTime;
    }

    public String getShakeAppVersion() {
        return shakeAppVersion;
    }

    public void setShakeAppVersion(String shakeAppVersion) {
        this.shakeAppVersion = shakeAppVersion;
    }

    public void setShakeBuildVersion(String shakeBuildVersion) {
        this.shakeBuildVersion = shakeBuildVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setBlackBox(BlackBox blackBox) {
        this.blackBox = blackBox;
    }

    public Log getLog() {
        return log;
    }

    public void setLog(Log log) {
        this.log = log;
    }

    public String getCurrentView() {
        return currentView;
    }

    public void setCurrentView(String currentView) {
        this.currentView = currentView;
    }

    public String getLocalScreenshot() {
        return localScreenshot;
    }

    public void setLocalScreenshot(String localScreenshot) {
        this.localScreenshot = localScreenshot;
    }

    public String getLocalVideo() {
        return localVideo;
    }

    public void setLocalVideo(String localVideo) {
        this.localVideo = localVideo;
    }

    public void setRemoteScreenshot(String remoteScreenshot) {
        this.remoteScreenshot = remoteScreenshot;
    }

    public void setRemoteVideo(String remoteVideo) {
        this.remoteVideo = remoteVideo;
    }

    /**
     * Returns the list itself, so adding through the getter changes the report without a call to
     * setLocalFiles.
     */
    public List<ShakeFile> getLocalFiles() {
        return localFiles;
    }

    public void setLocalFiles(List<ShakeFile> localFiles) {
        this.localFiles = localFiles;
    }

    public List<RemoteShakeFile> getRemoteFiles() {
        return remoteFiles;
    }

    public void setRemoteFiles(List<RemoteShakeFile> remoteFiles) {
        this.remoteFiles = remoteFiles;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTesterEmail(String testerEmail) {
        this.testerEmail = testerEmail;
    }

    public String getFeedbackType() {
        return feedbackType;
    }

    public void setFeedbackType(String feedbackType) {
        this.feedbackType = feedbackType;
    }

    /**
     * Shows only the title, the current view and the two file counts. Because it reads the size of
     * both file lists, setLocalFiles and setRemoteFiles must get non-null lists for toString to
     * work.
     */
    @Override
    public String toString() {
        return "ShakeReport{title=" + title + ", currentView=" + currentView + ", localFiles=" + localFiles.size()
                + ", remoteFiles=" + remoteFiles.size() + "}";
    }
}
