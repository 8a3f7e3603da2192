/*
 * An activity-history entry holding one console message. It reports CONSOLE_LOG as its type and
 * sorts with other entries by the inherited timestamp.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConsoleLogEvent extends ActivityHistoryEvent {

    @Expose
    @SerializedName("message")
    private String message;

    @Override
    public Type getActivityHistoryEventType() {
        return Type.CONSOLE_LOG;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
