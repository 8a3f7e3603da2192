package com.syvinor.shake.internal.data.deviceinfo;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.syvinor.shake.internal.data.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the device's state when asked. Memory and disk sizes are in megabytes.
 */
public class DeviceInfo {

    private static final long MB = 1024 * 1024;

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOS() {
        return "Android";
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getBuildVersion() {
        PackageInfo info = getPackageInfo(0);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    public String getAppVersion() {
        PackageInfo info = getPackageInfo(0);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public float getBatteryLevel() {
        Intent battery = readBattery();
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100f / scale;
    }

    public String getBatteryStatus() {
        Intent battery = readBattery();
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "charging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "full";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "unplugged";
            default:
                return "unknown";
        }
    }

    public long getAvailableMemory() {
        return readMemory().totalMem / MB;
    }

    public long getUsedMemory() {
        ActivityManager.MemoryInfo memory = readMemory();
        return (memory.totalMem - memory.availMem) / MB;
    }

    public long getAppUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory() + Debug.getNativeHeapAllocatedSize()) / MB;
    }

    public long getAvailableDiskSpace() {
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        return stat.getTotalBytes() / MB;
    }

    public long getUsedDiskSpace() {
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        return (stat.getTotalBytes() - stat.getAvailableBytes()) / MB;
    }

    public String getOrientation() {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public int getDensity() {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public String getScreenWidth() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return String.valueOf(metrics.widthPixels);
    }

    public String getScreenHeight() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return String.valueOf(metrics.heightPixels);
    }

    /**
     * The Wi-Fi network's name, or "" when not on Wi-Fi or when the name can't be read.
     */
    public String getSSID() {
        if (!NetworkType.WIFI.getValue().equals(getNetworkType())) {
            return "";
        }
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
            return WifiManager.UNKNOWN_SSID.replace("\"", "").equals(ssid) ? "" : ssid;
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE.getValue();
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI.getValue();
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.CELLULAR.getValue();
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET.getValue();
            default:
                return NetworkType.OTHER.getValue();
        }
    }

    /**
     * How the device is locked: "secure" with a PIN, pattern, password or biometrics, else "none".
     */
    public String getAuthentication() {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isDeviceSecure() ? "secure" : "none";
    }

    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        PackageInfo info = getPackageInfo(PackageManager.GET_PERMISSIONS);
        if (info == null || info.requestedPermissions == null) {
            return permissions;
        }
        for (String name : info.requestedPermissions) {
            boolean granted = context.checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
            permissions.add(new Permission(name, granted));
        }
        return permissions;
    }

    public boolean isPowerSaveModeEnabled() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isPowerSaveMode();
    }

    private PackageInfo getPackageInfo(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private Intent readBattery() {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private ActivityManager.MemoryInfo readMemory() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        return memory;
    }
}
