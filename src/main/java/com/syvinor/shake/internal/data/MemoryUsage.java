/*
 * One timestamped sample of used device memory, fixed at construction and written by Gson; only
 * the time can be read, through TimeOccurred.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MemoryUsage implements TimeOccurred, Serializable {

    @Expose
    @SerializedName("used_memory")
    private long usedMemory;

    @Expose
    @SerializedName("time_occurred")
    private String timeOccurred;

    public MemoryUsage(long usedMemory, String timeOccurred) {
        this.usedMemory = usedMemory;
        this.timeOccurred = timeOccurred;
    }

    @Override
    public String getTimeOccurred() {
        return timeOccurred;
    }
}
