/*
 * An activity-history entry for a notification, holding its title and description. It reports
 * NOTIFICATION as its type and sorts by the inherited timestamp, and both strings stay null until
 * they are set.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationEventResource extends ActivityHistoryEvent {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Override
    public Type getActivityHistoryEventType() {
        return Type.NOTIFICATION;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
