package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the report's activity history. The natural order is by timestamp, which sorts
 * lexically because every timestamp has the same fixed-width format.
 */
public abstract class ActivityHistoryEvent implements Serializable, Comparable<ActivityHistoryEvent> {

    public enum Type {
        NETWORK_REQUEST, CONSOLE_LOG, LOG, TOUCH, VIEW_CONTROLLER_HISTORY, SYSTEM, NOTIFICATION
    }

    @Expose
    @SerializedName("timestamp")
    private String timestamp;

    public abstract Type getActivityHistoryEventType();

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int compareTo(ActivityHistoryEvent other) {
        String mine = timestamp == null ? "" : timestamp;
        String theirs = other.timestamp == null ? "" : other.timestamp;
        return mine.compareTo(theirs);
    }
}
