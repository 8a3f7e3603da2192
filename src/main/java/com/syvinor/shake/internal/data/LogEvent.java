/*
 * An activity-history entry with a message and a level, both set after construction. It reports
 * LOG as its type and sorts by the inherited timestamp.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LogEvent extends ActivityHistoryEvent {

    @Expose
    @SerializedName("message")
    private String message;

    /**
     * The level is a free string; nothing limits it to a fixed set, and null is accepted.
     */
    @Expose
    @SerializedName("level")
    private String level;

    @Override
    public Type getActivityHistoryEventType() {
        return Type.LOG;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
