/*
 * Holds the fixed id and the editable title and description of one notification.
 */
package com.syvinor.shake.internal.notification;

public class NotificationData {
    /**
     * The id is final and has no setter; only title and description can be replaced after
     * construction.
     */
    private final int id;

    private String title;

    private String description;

    public NotificationData(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
