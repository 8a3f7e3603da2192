package com.syvinor.shake;

/**
 * Identity of this SDK build, sent with every report and with the app registration.
 */
public class ShakeInfo {

    private final String platform;
    private final String versionName;
    private final String versionCode;

    public ShakeInfo(String platform, String versionName, String versionCode) {
        this.platform = platform;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public String getPlatform() {
        return platform;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }
}
