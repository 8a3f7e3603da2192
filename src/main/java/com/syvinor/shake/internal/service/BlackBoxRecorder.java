/*
 * Keeps a rolling minute of device samples that survives restarts through preferences. Two
 * fixed-rate tasks share a scheduler: one samples memory, app memory and disk every 500 ms, the
 * other battery, network and orientation every 2000 ms. Each sample drops the oldest entry when
 * its list is full, appends, and saves a copy of the list under its key. Nothing runs until
 * updateSampling is called. getBlackBox returns the entries within one minute of each list's
 * newest sample, or null when the feature is off.
 */
package com.syvinor.shake.internal.service;

import android.content.Context;

import com.syvinor.shake.internal.FeatureFlags;
import com.syvinor.shake.internal.data.AppMemoryUsage;
import com.syvinor.shake.internal.data.BatteryUsage;
import com.syvinor.shake.internal.data.BlackBox;
import com.syvinor.shake.internal.data.DiskUsage;
import com.syvinor.shake.internal.data.MemoryUsage;
import com.syvinor.shake.internal.data.NetworkUsage;
import com.syvinor.shake.internal.data.Orientation;
import com.syvinor.shake.internal.data.TimeOccurred;
import com.syvinor.shake.internal.data.deviceinfo.DeviceInfo;
import com.syvinor.shake.internal.utils.TimestampUtils;
import com.syvinor.shake.internal.utils.ListPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BlackBoxRecorder {

    /**
     * Preference keys under which each list is saved and loaded; changing one strands data saved
     * under the old key.
     */
    private static final String MEMORY_USAGES = "KEY_MEMORY_USAGES";
    private static final String APP_MEMORY_USAGES = "KEY_APP_MEMORY_USAGES";
    private static final String DISK_USAGES = "KEY_DISK_USAGES";
    private static final String BATTERY_USAGES = "KEY_BATTERY_USAGES";
    private static final String NETWORK_USAGES = "KEY_NETWORK_USAGES";
    private static final String ORIENTATIONS = "KEY_ORIENTATIONS";

    /**
     * Caps match one minute per list: 120 samples x 500 ms = 60 s and 30 samples x 2000 ms = 60 s.
     */
    private static final int MAX_MEMORY_USAGES_COUNT = 120;
    private static final int MAX_APP_MEMORY_USAGES_COUNT = 120;
    private static final int MAX_DISK_USAGES_COUNT = 120;
    private static final int MAX_BATTERY_USAGES_COUNT = 30;
    private static final int MAX_NETWORK_USAGES_COUNT = 30;
    private static final int MAX_ORIENTATIONS_COUNT = 30;

    private final Context context;

    private final FeatureFlags settings;

    /**
     * Six threads for two periodic tasks; a fixed-rate task never overlaps its own runs, so each
     * list has a single writer.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(6);
    /**
     * Both futures stay null until the first start, and a cancelled one is replaced on the next
     * start.
     */
    private ScheduledFuture<?> fastSamplingTask;
    private ScheduledFuture<?> slowSamplingTask;

    private final DeviceInfo deviceInfo;

    /**
     * CopyOnWriteArrayList lets getBlackBox copy and iterate the lists while the sampling threads
     * append, without ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<MemoryUsage> memoryUsages;

    private final CopyOnWriteArrayList<AppMemoryUsage> appMemoryUsages;
    private final CopyOnWriteArrayList<DiskUsage> diskUsages;
    private final CopyOnWriteArrayList<BatteryUsage> batteryUsages;
    private final CopyOnWriteArrayList<NetworkUsage> networkUsages;
    private final CopyOnWriteArrayList<Orientation> orientations;

    /**
     * Saved lists are loaded here, but sampling does not start until updateSampling runs.
     */
    public BlackBoxRecorder(Context context, FeatureFlags settings) {
        this.context = context;
        this.settings = settings;

        this.deviceInfo = new DeviceInfo(context);

        this.memoryUsages = ListPreferences.loadList(context, MEMORY_USAGES, MemoryUsage.class);
        this.appMemoryUsages = ListPreferences
                .loadList(context, APP_MEMORY_USAGES, AppMemoryUsage.class);
        this.diskUsages = ListPreferences
                .loadList(context, DISK_USAGES, DiskUsage.class);
        this.batteryUsages = ListPreferences
                .loadList(context, BATTERY_USAGES, BatteryUsage.class);
        this.networkUsages = ListPreferences
                .loadList(context, NETWORK_USAGES, NetworkUsage.class);
        this.orientations = ListPreferences
                .loadList(context, ORIENTATIONS, Orientation.class);
    }

    private void startSampling() {
        // A task still scheduled is left alone, so repeated calls do not stack duplicate tasks.
        if (fastSamplingTask == null || fastSamplingTask.isCancelled()) {
            scheduleFastSampling();
        }

        if (slowSamplingTask == null || slowSamplingTask.isCancelled()) {
            scheduleSlowSampling();
        }
    }

    private void stopSampling() {
        // Stop sampling when disabled
        if (slowSamplingTask != null && !slowSamplingTask.isCancelled()) {
            // cancel(false) lets a sample already in progress finish and save, rather than
            // interrupting it.
            slowSamplingTask.cancel(false);
        }
        if (fastSamplingTask != null && !fastSamplingTask.isCancelled()) {
            fastSamplingTask.cancel(false);
        }
    }

    private void scheduleFastSampling() {
        fastSamplingTask = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // One timestamp is shared by the three samples of a tick, so they line up exactly
                // when read back.
                final long start = System.currentTimeMillis();
                final String timeOccurred = TimestampUtils.formatTimestamp(start);

                recordMemoryUsage(timeOccurred);

                recordAppMemoryUsage(timeOccurred);

                recordDiskUsage(timeOccurred);
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }

    private void scheduleSlowSampling() {
        slowSamplingTask = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                final long start = System.currentTimeMillis();
                final String timeOccurred = TimestampUtils.formatTimestamp(start);

                recordBatteryUsage(timeOccurred);

                recordNetworkUsage(timeOccurred);

                recordOrientation(timeOccurred);
            }
        }, 0, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Call again whenever the black-box flag may have changed; it starts or stops both tasks to
     * match.
     */
    public void updateSampling() {
        if (settings.isBlackBoxEnabled()) {
            this.startSampling();
        } else {
            this.stopSampling();
        }
    }

    public BlackBox getBlackBox() {
        // Returns null rather than an empty BlackBox when disabled, even though saved samples may
        // still exist.
        if (!settings.isBlackBoxEnabled()) {
            return null;
        }

        // Get black box data of last minute
        final List<MemoryUsage> memoryUsages = filterLastMinute(this.memoryUsages);
        final List<AppMemoryUsage> appMemoryUsages = filterLastMinute(this.appMemoryUsages);
        final List<DiskUsage> diskUsages = filterLastMinute(this.diskUsages);
        final List<BatteryUsage> batteryUsages = filterLastMinute(this.batteryUsages);
        final List<NetworkUsage> networkUsages = filterLastMinute(this.networkUsages);
        final List<Orientation> orientations = filterLastMinute(this.orientations);

        return new BlackBox(
                memoryUsages,
                appMemoryUsages,
                diskUsages,
                batteryUsages,
                networkUsages,
                orientations);
    }

    // record to list and save to prefs
    private void recordNetworkUsage(String timeOccurred) {
        // remove first element if there is 30 elements
        if (networkUsages.size() >= MAX_NETWORK_USAGES_COUNT) {
            networkUsages.remove(0);
        }

        // read network and add to the list
        final NetworkUsage networkUsage = new NetworkUsage(
                deviceInfo.getNetworkType(),
                deviceInfo.getSSID(),
                timeOccurred);
        networkUsages.add(networkUsage);
        // The list is saved as a snapshot copy, so appends during the write do not change what is
        // saved.
        ListPreferences.saveList(context, new ArrayList<>(networkUsages), NETWORK_USAGES);
    }

    // record to list and save to prefs
    private void recordOrientation(String timeOccurred) {
        // remove first element if there is 30 elements
        if (orientations.size() >= MAX_ORIENTATIONS_COUNT) {
            orientations.remove(0);
        }

        // read orientation and add to the list
        final Orientation orientation = new Orientation(deviceInfo.getOrientation(), timeOccurred);
        orientations.add(orientation);
        ListPreferences.saveList(context, new ArrayList<>(orientations), ORIENTATIONS);
    }

    // record to list and save to prefs
    private void recordAppMemoryUsage(String timeOccurred) {
        // remove first element if there is 120 elements
        if (appMemoryUsages.size() >= MAX_APP_MEMORY_USAGES_COUNT) { // 1 min of sample, each 500ms ~ 60s
            appMemoryUsages.remove(0);
        }

        // read appMemoryUsage and add to the list
        final AppMemoryUsage appMemoryUsage = new AppMemoryUsage(
                deviceInfo.getAppUsedMemory(),
                timeOccurred);
        appMemoryUsages.add(appMemoryUsage);
        ListPreferences.saveList(context, new ArrayList<>(appMemoryUsages), APP_MEMORY_USAGES);
    }

    // record to list and save to prefs
    private void recordDiskUsage(String timeOccurred) {
        // remove first element if there is 120 elements
        if (diskUsages.size() >= MAX_DISK_USAGES_COUNT) { // 1 min of sample, each 500ms ~ 60s
            diskUsages.remove(0);
        }

        // read diskUsage and add to the list
        final DiskUsage diskUsage = new DiskUsage(
                deviceInfo.getUsedDiskSpace(),
                timeOccurred);
        diskUsages.add(diskUsage);
        ListPreferences.saveList(context, new ArrayList<>(diskUsages), DISK_USAGES);
    }

    // record to list and save to prefs
    private void recordMemoryUsage(String timeOccurred) {
        // remove first element if there is 120 elements
        if (memoryUsages.size() >= MAX_MEMORY_USAGES_COUNT) {
            memoryUsages.remove(0);
        }

        // read memoryUsage and add to the list
        final MemoryUsage memoryUsage = new MemoryUsage(
                deviceInfo.getUsedMemory(),
                timeOccurred);
        memoryUsages.add(memoryUsage);
        ListPreferences.saveList(context, new ArrayList<>(memoryUsages), MEMORY_USAGES);
    }

    // filter list that implements TimeOccurred to last one minute
    private <T extends TimeOccurred> List<T> filterLastMinute(List<T> elements) {
        // create a copy of list
        final List<T> elementsCopy = new ArrayList<>(elements);
        final List<T> filteredElements = new ArrayList<>();
        if (elementsCopy.isEmpty()) {
            return filteredElements;
        }

        // get time occurred of last element
        final long lastItemTime = TimestampUtils.parseTimestamp(
                elementsCopy.get(elementsCopy.size() - 1).getTimeOccurred());

        // include every event in last minute
        for (T element : elementsCopy) {
            final long itemTime = TimestampUtils.parseTimestamp(element.getTimeOccurred());
            // With the newest sample at 100000 ms, the cutoff is 40000: a sample at 40000 is kept
            // and one at 39999 is dropped.
            if (itemTime >= lastItemTime - TimeUnit.MINUTES.toMillis(1)) {
                filteredElements.add(element);
            }
        }

        return filteredElements;
    }

    // record to list and save to prefs
    private void recordBatteryUsage(String timeOccurred) {
        // remove first element if there is 30 elements
        if (batteryUsages.size() >= MAX_BATTERY_USAGES_COUNT) {
            batteryUsages.remove(0);
        }

        // read batteryUsage and add to the list
        final BatteryUsage batteryUsage = new BatteryUsage(
                deviceInfo.getBatteryStatus(),
                deviceInfo.getBatteryLevel(),
                timeOccurred);
        batteryUsages.add(batteryUsage);
        ListPreferences.saveList(context, new ArrayList<>(batteryUsages), BATTERY_USAGES);
    }

}
