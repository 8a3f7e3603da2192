package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.syvinor.shake.internal.utils.TimestampUtils;

/**
 * An app state change (launch, foreground, background, connectivity), stamped when built.
 */
public class SystemEvent extends ActivityHistoryEvent {

    @Expose
    @SerializedName("state")
    private String state;

    @Override
    public Type getActivityHistoryEventType() {
        return Type.SYSTEM;
    }

    public static SystemEvent buildAppLaunchedSystemEvent() {
        return build("APP_LAUNCHED");
    }

    public static SystemEvent buildForegroundSystemEvent() {
        return build("FOREGROUND");
    }

    public static SystemEvent buildBackgroundSystemEvent() {
        return build("BACKGROUND");
    }

    public static SystemEvent buildConnectivitySystemEvent(boolean connected) {
        return build(connected ? "ONLINE" : "OFFLINE");
    }

    private static SystemEvent build(String state) {
        SystemEvent event = new SystemEvent();
        event.setState(state);
        event.setTimestamp(TimestampUtils.getCurrentTimestamp());
        return event;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
