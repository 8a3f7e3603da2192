/*
 * One timestamped sample of the app's used memory, written by Gson under the exposed names. Both
 * values are fixed at construction, and only the time can be read, through TimeOccurred.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppMemoryUsage implements TimeOccurred, Serializable {

    @Expose
    @SerializedName("used_app_memory")
    private long usedAppMemory;

    @Expose
    @SerializedName("time_occurred")
    private String timeOccurred;

    public AppMemoryUsage(long usedAppMemory, String timeOccurred) {
        this.usedAppMemory = usedAppMemory;
        this.timeOccurred = timeOccurred;
    }

    @Override
    public String getTimeOccurred() {
        return timeOccurred;
    }
}
