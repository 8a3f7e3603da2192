package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tap on a view, named by the first of id, content description, text or hint it has.
 */
public class TouchEvent extends ActivityHistoryEvent {

    public enum PropertyType {
        NONE, ID, CONTENT_DESCRIPTION, TEXT, HINT
    }

    @Expose
    @SerializedName("class_name")
    private String className;

    @Expose
    @SerializedName("property")
    private String property;

    @Expose
    @SerializedName("property_type")
    private PropertyType propertyType = PropertyType.NONE;

    @Expose
    @SerializedName("touch_type")
    private String touchType;

    @Override
    public Type getActivityHistoryEventType() {
        return Type.TOUCH;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(PropertyType propertyType) {
        this.propertyType = propertyType;
    }

    public String getTouchType() {
        return touchType;
    }

    public void setTouchType(String touchType) {
        this.touchType = touchType;
    }
}
