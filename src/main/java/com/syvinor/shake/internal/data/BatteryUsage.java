/*
 * One timestamped battery sample holding a status text, the level as a float and the time it was
 * taken, all set in the constructor and written by Gson. Only the time can be read, through the
 * TimeOccurred interface the other samples share.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BatteryUsage implements TimeOccurred, Serializable {

    @Expose
    @SerializedName("battery_status")
    private String batteryStatus;

    @Expose
    @SerializedName("battery_level")
    private float batteryLevel;

    @Expose
    @SerializedName("time_occurred")
    private String timeOccurred;

    public BatteryUsage(String batteryStatus, float batteryLevel, String timeOccurred) {
        this.batteryStatus = batteryStatus;
        this.batteryLevel = batteryLevel;
        this.timeOccurred = timeOccurred;
    }

    @Override
    public String getTimeOccurred() {
        return timeOccurred;
    }
}
