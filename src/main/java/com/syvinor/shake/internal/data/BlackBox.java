/*
 * Groups six sample lists into one object, which Gson writes as a nested block with one JSON array
 * per kind of sample.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The last minute of device samples sent with a report.
 */
public class BlackBox implements Serializable {

    /**
     * Each list is stored as passed and not copied, so later changes the caller makes to a list
     * show up in the report.
     */
    @Expose
    @SerializedName("memory")
    private final List<MemoryUsage> memoryUsages;

    @Expose
    @SerializedName("app_memory")
    private final List<AppMemoryUsage> appMemoryUsages;

    @Expose
    @SerializedName("disk")
    private final List<DiskUsage> diskUsages;

    @Expose
    @SerializedName("battery")
    private final List<BatteryUsage> batteryUsages;

    @Expose
    @SerializedName("network")
    private final List<NetworkUsage> networkUsages;

    @Expose
    @SerializedName("orientation")
    private final List<Orientation> orientations;

    /**
     * The fields are final and have no getters, so these six list references are fixed here and
     * read only through serialization.
     */
    public BlackBox(List<MemoryUsage> memoryUsages, List<AppMemoryUsage> appMemoryUsages, List<DiskUsage> diskUsages,
                    List<BatteryUsage> batteryUsages, List<NetworkUsage> networkUsages, List<Orientation> orientations) {
        this.memoryUsages = memoryUsages;
        this.appMemoryUsages = appMemoryUsages;
        this.diskUsages = diskUsages;
        this.batteryUsages = batteryUsages;
        this.networkUsages = networkUsages;
        this.orientations = orientations;
    }
}
