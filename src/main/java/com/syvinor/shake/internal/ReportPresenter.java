/*
 * Builds the device-information text for a bug report and pushes it into the attached
 * BugReportView. Each private format method reads one part of the ShakeReport and turns it into a
 * string through StringProvider, DensityFormatter or Translator. populateView calls them in a
 * fixed order and sends each result to a view method. Every public method that touches the
 * inherited view field first checks it for null, so calls before attachment or after detachment do
 * nothing.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.Permission;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.data.deviceinfo.NetworkType;
import com.syvinor.shake.internal.utils.PermissionUtils;
import com.syvinor.shake.internal.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportPresenter extends ListenerHolder<BugReportView> {
    private final ShakeReport report;
    private final ReportListener navigator;
    private final StringProvider formatter;
    private final DensityFormatter densityFormatter;
    private final Translator translator;

    public ReportPresenter(ShakeReport report, ReportListener navigator, StringProvider formatter, DensityFormatter densityFormatter, Translator translator) {
        this.report = report;
        this.navigator = navigator;
        this.formatter = formatter;
        this.densityFormatter = densityFormatter;
        this.translator = translator;
    }

    private String formatLocale() {
        // Locale tags change from underscore to hyphen form, e.g. "en_US" becomes "en-US".
        return report.getLocale().replace("_", "-");
    }

    private String formatAppMemory() {
        return formatter.getTextById((int) report.getUsedAppMemory());
    }

    private String formatMemoryUsage() {
        // The percentage is used/available*100, rounded; 3000 of 4000 gives 75. With zero
        // available memory the double division gives Infinity, or NaN if used is also 0, which
        // Math.round turns into Long.MAX_VALUE or 0.
        long usedMemory = Math.round((double) report.getUsedMemory() / report.getAvailableMemory() * 100.0);
        int usedAppMemory = (int) report.getUsedAppMemory();

        return formatter.formatDuration(usedMemory, usedAppMemory, report.getAvailableMemory());
    }

    private String formatMetadata() {
        Map<String, String> metadata = report.getMetadata();
        // An empty map shows the provider's default text instead of an empty string.
        if (metadata.isEmpty()) {
            return formatter.getDefaultText();
        }
        StringBuilder metadataBuilder = new StringBuilder();
        // Each entry becomes one "key: value" line with a trailing newline, in the map's own
        // iteration order; {"user": "a"} gives "user: a\n".
        for (String key : metadata.keySet()) {
            String value = metadata.get(key);
            metadataBuilder.append(key).append(": ").append(value).append("\n");
        }
        return metadataBuilder.toString();
    }

    private String translate(String networkType) {
        return translator.translate(networkType);
    }

    private String formatNetwork() {
        // A non-null translation wins. Otherwise Wi-Fi, matched without regard to case, shows the
        // network name, and any other type shows the provider's generic text.
        String networkType = translate(report.getNetworkType());
        if (networkType != null) {
            return formatter.getLocalizedText(networkType);
        }
        if (report.getNetworkType().equalsIgnoreCase(NetworkType.WIFI.getValue())) {
            return formatter.getTextByKey(describeNetworkName(report));
        }
        return formatter.getText();
    }

    private String formatOs() {
        return formatter.formatLocalizedText(report.getOs(), report.getOsVersion());
    }

    private List<String> getGrantedPermissions() {
        List<String> grantedPermissions = new ArrayList<>();
        for (Permission permission : report.getPermissions()) {
            // Only granted permissions are listed, as display names and in report order.
            if (permission.isGranted()) {
                String name = PermissionUtils.toDisplayName(permission.getName());
                grantedPermissions.add(name);
            }
        }
        return grantedPermissions;
    }

    private String formatScreenSize() {
        // Height is passed before width.
        return formatter.formatText(report.getScreenHeight(), report.getScreenWidth());
    }

    private String formatDensity() {
        return densityFormatter.formatDensity(report.getDensity());
    }

    private String formatDiskUsage() {
        // The percentage is worked out as for memory. The sizes are divided by 1024 and rounded to
        // one decimal, so used 1536 and available 6144 give 25, 1.5 and 6.0.
        long usedDiskPercent = Math.round((double) report.getUsedDiskSpace() / report.getAvailableDiskSpace() * 100);
        double usedDiskSpace = (double) Math.round((double) report.getUsedDiskSpace() / 1024 * 10) / 10;
        double availableDiskSpace = (double) Math.round((double) report.getAvailableDiskSpace() / 1024 * 10) / 10;

        return formatter.formatMetrics(usedDiskPercent, usedDiskSpace, availableDiskSpace);
    }

    private String formatAppVersion() {
        return formatter.formatFallbackText(report.getAppVersion(), report.getBuildVersion());
    }

    public void setLoading(boolean loading) {
        if (view != null) {
            // In both branches showLoading is called on the view after hideLoading or close.
            if (loading) {
                view.hideLoading();
            } else {
                view.close();
            }

            view.showLoading();
        }
    }

    /**
     * Each trailing comment names the report field sent through that view method; the method names
     * do not describe the content.
     */
    public void populateView() {
        if (view != null) {
            view.showWarning(formatOs()); // OS
            view.showEmail(formatAppVersion()); // App version
            view.showError(formatNetwork()); // Network type
            view.showReference(report.getCurrentView()); // Current view
            view.showStatus(formatLocale()); // Locale
            view.showCategory(formatMemoryUsage()); // Memory usage
            view.showName(formatAppMemory()); // App memory
            view.showAssignee(formatDiskUsage()); // Disk usage
            view.showPhone(formatScreenSize()); // Screen size
            view.showTitle(formatDensity()); // Density
            view.showPriority(report.getShakeAppVersion()); // Shake app version
            view.showLabel(formatMetadata()); // Metadata
            // Computed once so the attachments list and the permissions description come from the
            // same data.
            List<String> grantedPermissions = getGrantedPermissions();
            view.showAttachments(grantedPermissions); // Granted permissions
            view.showDescription(describePermissions(grantedPermissions)); // Permissions
        }
    }

    public void onRetryClick() {
        // Retry is passed to the navigator as a cancel.
        navigator.onCancel();
    }

    public void hideLoading() {
        if (view != null) {
            // hideLoading disables sending and showLoading below enables it.
            view.setSendEnabled(false);
        }
    }

    public void showLoading() {
        if (view != null) {
            view.setSendEnabled(true);
        }
    }

    private String describePermissions(List<String> permissions) {
        // With no granted permissions the fallback text is shown; otherwise a fixed label is
        // shown.
        if (permissions.isEmpty()) {
            return formatter.getFallbackText();
        }
        return formatter.getLabel();
    }

    private String describeNetworkName(ShakeReport report) {
        // A null or empty network name falls back to the provider's title text.
        if (StringUtils.isNullOrEmpty(report.getNetworkName())) {
            return formatter.getTitle();
        }
        return report.getNetworkName();
    }
}
