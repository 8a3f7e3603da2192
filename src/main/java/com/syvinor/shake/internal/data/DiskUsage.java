/*
 * One timestamped sample of used disk space, fixed at construction and written by Gson; only the
 * time can be read, through TimeOccurred.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DiskUsage implements TimeOccurred, Serializable {

    @Expose
    @SerializedName("used_disk_space")
    private long usedDiskSpace;

    @Expose
    @SerializedName("time_occurred")
    private String timeOccurred;

    public DiskUsage(long usedDiskSpace, String timeOccurred) {
        this.usedDiskSpace = usedDiskSpace;
        this.timeOccurred = timeOccurred;
    }

    @Override
    public String getTimeOccurred() {
        return timeOccurred;
    }
}
