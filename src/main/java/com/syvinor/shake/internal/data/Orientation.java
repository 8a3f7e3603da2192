/*
 * One timestamped sample of screen orientation kept as text, fixed at construction and written by
 * Gson; only the time can be read, through TimeOccurred.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Orientation implements TimeOccurred, Serializable {

    @Expose
    @SerializedName("orientation")
    private String orientation;

    @Expose
    @SerializedName("time_occurred")
    private String timeOccurred;

    public Orientation(String orientation, String timeOccurred) {
        this.orientation = orientation;
        this.timeOccurred = timeOccurred;
    }

    @Override
    public String getTimeOccurred() {
        return timeOccurred;
    }
}
