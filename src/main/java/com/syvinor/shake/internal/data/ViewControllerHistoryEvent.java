package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ViewControllerHistoryEvent extends ActivityHistoryEvent {

    @Expose
    @SerializedName("view_controller")
    private String viewController;

    @Expose
    @SerializedName("method")
    private String method;

    @Override
    public Type getActivityHistoryEventType() {
        return Type.VIEW_CONTROLLER_HISTORY;
    }

    public String getViewController() {
        return viewController;
    }

    public void setViewController(String viewController) {
        this.viewController = viewController;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
